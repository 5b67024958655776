/*
 * Converts topic views to serialised objects and back. serialise keys the object by TOPIC_VIEW and
 * the view name, and stores the encoded creator principal and the view specification as UTF-8
 * bytes. deserialise decodes the creator and parses the specification text while that principal is
 * current. It then checks create-view permission and turns access or parse failures into
 * SerialisedObjectException.
 */
package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.views.ParseTopicViewException;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.TopicViewParser;
import com.dortaria.diffusion.topics.views.management.TopicViewServicesImpl;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import net.jcip.annotations.Immutable;

/**
 * Persistence serialiser for topic views.
 */
@Immutable
public final class TopicViewPersistenceSerialiser implements
                                                 PersistenceSerialiser<TopicViewModel> {

    /** The parser to be used by this serialiser. */
    private final TopicViewParser theTopicViewParser;

    /**
     * Constructor
     *
     * @param topicViewParser
     *            the topic view parser to be used.
     */
    public TopicViewPersistenceSerialiser(TopicViewParser topicViewParser) {
        theTopicViewParser = topicViewParser;
    }

    @Override
    public SerialisedObject serialise(TopicViewModel view) {
        // The specification text itself is the serialised form, so restoring a view means parsing
        // that text again.
        return new SerialisedObject(
            new SerialisedKey(SerialisedKey.Type.TOPIC_VIEW, view.getName()),
            ServerPropertyUtils.encodeCreator(view.getAuthenticatedPrincipal()),
            IBytes.toIBytes(CharsetUtils.stringToBytesUTF8(view.getSpecification())));
    }

    @Override
    public TopicViewModel deserialise(SerialisedObject serialised) throws SerialisedObjectException {
        // The principal is decoded outside the try so the permission error message can name it.
        AuthenticatedPrincipal principal = ServerPropertyUtils.decodeCreator(serialised.getCreator());
        // try-with-resources puts the previous authentication back on exit, including when parsing
        // or the permission check throws.
        try (CurrentPrincipal.RestoreAuthentication record = CurrentPrincipal.withAuthenticatedPrincipal(principal)) {
            TopicViewModel view =
                theTopicViewParser.parse(serialised.getName(),
                    CharsetUtils.bytesUTF8ToString(serialised.getSerialisedForm().toByteArrayInternal()));

            // The check runs while the view's creator is the current principal. A view is returned
            // only if the check does not throw.
            TopicViewServicesImpl.checkCreateViewPermissions(view);
            return view;
        } catch (AccessDeniedException ex) {
            // Unlike the parse failure below, this exception is built without the
            // AccessDeniedException as its cause.
            throw new SerialisedObjectException("Insufficient permission for " + principal
                + " to restore topic view from " + serialised);
        } catch (ParseTopicViewException ex) {
            throw new SerialisedObjectException("Error restoring topic view from " + serialised, ex);
        }
    }
}
