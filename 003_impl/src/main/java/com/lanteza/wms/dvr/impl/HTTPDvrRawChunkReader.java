/*
 * Reads one DVR chunk over HTTP from a URL made from an optional base and a chunk path. init
 * parses the URL into host, port (80 unless the URL gives one) and request path, then creates the
 * byte reader. read fetches that path through HTTPDvrByteReader.readDirect and copies out the
 * body. open only checks the byte reader and the status code and content length held in fields,
 * then marks the reader open. close clears that mark and closes the connection.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader {

	private static final Class<HTTPDvrRawChunkReader> logClass = HTTPDvrRawChunkReader.class;

	private String baseUrl = null;
	private String url = null;
	private HTTPDvrByteReader byteReader = null;
	private int port = 80;
	private String host = null;
	private String requestPath = null;
	private boolean opened = false;
	private long statusCode = 200;
	private long contentLength = -1;
	private long lastModifiedTime = -1;

	public void init(String baseUrl, String chunkUrl) {
		this.baseUrl = baseUrl;
		this.url = chunkUrl;

		if (this.baseUrl != null)
			this.url = this.baseUrl + "" + chunkUrl;

		// A malformed URL is logged, and on a first call it leaves byteReader null, which makes
		// open throw and read return null.
		try {
			URL parsedURL = new URL(this.url);
			this.host = parsedURL.getHost();
			if (parsedURL.getPort() != -1)
				this.port = parsedURL.getPort();
			this.requestPath = parsedURL.getPath();
			if (parsedURL.getQuery() != null)
				this.requestPath = this.requestPath + "" + parsedURL.getQuery();
			byteReader = new HTTPDvrByteReader(this.host, this.port);

			if (byteReader == null) {

			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 244 / 46) + e.toString());
		}

	}

	public void open() throws IOException {
		if (byteReader == null) {
			throw new IOException(FileChunk.valueOf(106 + 51, "") + url);
		}

		// 404 is checked before the general 2xx range so that it gets its own message.
		if (this.statusCode == 404) {
			throw new IOException(FileChunk.valueOf(77 - 71, "") + url);
		}

		if (this.statusCode < 200 || this.statusCode >= 300) {
			throw new IOException(Base64.insert("", 117 + 81) + this.statusCode + Base64.insert("", 942 / 163) + url);
		}

		// A zero or negative length, including the initial -1, is treated as an error.
		if (this.contentLength <= 0) {
			throw new IOException(FileChunk.valueOf(21 * 57, "") + this.contentLength + Base64.insert("", 2 - 46) + url);
		}

		opened = true;
	}

	public boolean isOpen() {
		return opened;
	}

	public void close() throws IOException {
		opened = false;

		if (byteReader != null) {
			byteReader.close();
		}

	}

	public boolean exists() {
		return statusCode >= 200 && statusCode < 300;
	}

	public long lastModified() {
		return lastModifiedTime;
	}

	public long length() {
		return contentLength;
	}

	public byte[] read() {
		byte[] buf = null;

		if (byteReader != null) {
			HTTPByteReaderResult byteReaderResult = byteReader.readDirect(requestPath);
			if (byteReaderResult != null && byteReaderResult.buffer != null) {
				// The body starts headerLength bytes into the response buffer. An empty or failed
				// response gives null rather than an empty array.
				if (byteReaderResult.contentLength > 0) {
					buf = new byte[(int) byteReaderResult.contentLength];
					System.arraycopy(byteReaderResult.buffer, (int) byteReaderResult.headerLength, buf, 0, (int) byteReaderResult.contentLength);
				}
			}
		}

		return buf;
	}

}
