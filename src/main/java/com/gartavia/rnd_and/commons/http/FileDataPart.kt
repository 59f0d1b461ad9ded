package com.gartavia.rnd_and.commons.http

/**
 * A file part of a multipart upload: its file name, bytes and content type.
 */
class FileDataPart(val fileName: String, val data: ByteArray, val type: String)
