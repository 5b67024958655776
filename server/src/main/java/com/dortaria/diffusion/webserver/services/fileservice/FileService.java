package com.dortaria.diffusion.webserver.services.fileservice;

/** Skeleton. */
public class FileService {
}
