// Stand-in for android.net.http.AndroidHttpClient (gone from the SDK since API 23): the two static
// gzip helpers.
package android.net.http;

import android.content.ContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;

public final class AndroidHttpClient {

	private AndroidHttpClient() {
	}

	/** Returns the data gzipped, as an entity with Content-Encoding gzip. */
	public static AbstractHttpEntity getCompressedEntity(byte[] data, ContentResolver resolver) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(data);
		gzip.close();
		ByteArrayEntity entity = new ByteArrayEntity(out.toByteArray());
		entity.setContentEncoding("gzip");
		return entity;
	}

	/** Returns the entity's content, un-gzipped if the entity says it is gzip encoded. */
	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream in = entity.getContent();
		if (in == null) {
			return null;
		}
		Header encoding = entity.getContentEncoding();
		if (encoding != null && encoding.getValue() != null && encoding.getValue().contains("gzip")) {
			return new GZIPInputStream(in);
		}
		return in;
	}
}
