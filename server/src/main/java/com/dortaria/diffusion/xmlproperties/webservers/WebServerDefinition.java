package com.dortaria.diffusion.xmlproperties.webservers;

import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A web server of WebServers.xml, with the services that answer its requests.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class WebServerDefinition {
  @XmlAttribute(name = "name", required = true)
  protected String name;
  @XmlElement(name = "client-service")
  protected ClientService clientService;
  @XmlElement(name = "http-service")
  protected List<HttpService> httpServices = new ArrayList<>();
  @XmlElement(name = "file-service")
  protected FileService fileService;
  @XmlElement(name = "rest-service")
  protected RestService restService;

  public String getName() {
    return name;
  }

  public ClientService getClientService() {
    return clientService;
  }

  /**
   * @return the live list of HTTP services, in document order; never null
   */
  public List<HttpService> getHttpServices() {
    return httpServices;
  }

  public FileService getFileService() {
    return fileService;
  }

  public RestService getRestService() {
    return restService;
  }

  /**
   * The service through which sessions connect.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "", propOrder = {})
  public static class ClientService {
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlElement(name = "cors-origin")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String corsOrigin;

    public String getName() {
      return name;
    }

    public String getCorsOrigin() {
      return corsOrigin;
    }
  }

  /**
   * A service that a handler class gives to the requests whose path matches a pattern.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "", propOrder = {})
  public static class HttpService {
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlElement(name = "class", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String className;
    @XmlElement(name = "url-pattern", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String urlPattern;

    public String getName() {
      return name;
    }

    public String getClassName() {
      return className;
    }

    public String getUrlPattern() {
      return urlPattern;
    }
  }

  /**
   * The service that serves files from its virtual hosts.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "", propOrder = {})
  public static class FileService {
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlElement(name = "virtual-host")
    protected List<VirtualHost> virtualHosts = new ArrayList<>();

    public String getName() {
      return name;
    }

    /**
     * @return the live list of virtual hosts, in document order; never null
     */
    public List<VirtualHost> getVirtualHosts() {
      return virtualHosts;
    }
  }

  /**
   * The files served for requests to matching host names.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "", propOrder = {})
  public static class VirtualHost {
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlElement(name = "host", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String host;
    @XmlElement(name = "document-root", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String documentRoot;
    @XmlElement(name = "alias-file")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String aliasFile;

    public String getName() {
      return name;
    }

    public String getHost() {
      return host;
    }

    public String getDocumentRoot() {
      return documentRoot;
    }

    public String getAliasFile() {
      return aliasFile;
    }
  }

  /**
   * The REST APIs, served with the login API that issues their session tokens.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "", propOrder = {})
  public static class RestService {
    @XmlElement(name = "session-token-timeout", type = String.class)
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long sessionTokenTimeout;
    @XmlElement(name = "rest-api")
    protected List<RestApi> restApis = new ArrayList<>();

    public Long getSessionTokenTimeout() {
      return sessionTokenTimeout;
    }

    /**
     * @return the live list of REST APIs; never null
     */
    public List<RestApi> getRestApis() {
      return restApis;
    }
  }

  /**
   * A REST API, by type.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class RestApi {
    @XmlAttribute(name = "type", required = true)
    protected String type;

    public String getType() {
      return type;
    }
  }
}
