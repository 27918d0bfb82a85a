package com.evnenix.ipaygold.fedex.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvinex.android.myvolley.responses.ProgressListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A request for uploading images to server.
 * Override getImages() and return map of image-names and bitmaps to upload diferrent images for each request if you need.
 *
 * @param <T> The type of parsed response this request expects.
 */
public abstract class UploadFileRequest<T> {
	/**
	 * Default encoding for request parameters.
	 */
	private static final String DEFAULT_PARAMS_ENCODING = "UTF-8";

	private ProgressListener progressListener;
	private Response.ErrorListener errorListener;
	private Thread thread;
	private String url;
	private Context context;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public UploadFileRequest(Context context, String url, ProgressListener progressListener, Response.ErrorListener errorListener) {
		super();
		this.context = context;
		this.url = url;
		this.progressListener = progressListener;
		this.errorListener = errorListener;
	}

	/**
	 * Executes the network requests on a separate thread.
	 */
	public void run() {
		// Every call starts a new thread and sends the request again. Nothing stops a second call
		// from uploading twice.
		thread = new Thread() {
			@Override
			public void run() {
				super.run();
				execute();
			};
		};
		thread.start();
	}
	
	/**
	 * Encoding used for request parameters.
	 */
	protected String getParamsEncoding() {
		return DEFAULT_PARAMS_ENCODING;
	}

	/**
	 * Runs on the worker thread. The multipart body is built from images, then files, then text
	 * params; a null map from any getter is skipped.
	 */
	private void execute() {
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);

		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

		Map<String, Bitmap> images = getImages();
		if(images != null) {
			for(String key : images.keySet()) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				// JPEG at quality 100. Every image goes under the same part name "userfile", with
				// the map key used as the file name.
				images.get(key).compress(Bitmap.CompressFormat.JPEG, 100, bos);

				byte[] data = bos.toByteArray();
				builder.addBinaryBody("userfile", data, ContentType.DEFAULT_BINARY, key);

				// A flush failure aborts the whole request before anything is sent, even if
				// earlier images were already added.
				try {
					bos.flush();
				} catch (IOException e) {
					if (errorListener != null) {
						errorListener.onErrorResponse(new VolleyError(e.getMessage()));
					}
					return;
				}
			}
		}
		Map<String, String> files = getFiles();
		if(files != null) {
			// The map key is the part name and the value is a file path on the device.
			for(String key : files.keySet()) {
				// This attaches the file to the POST:
				File file = new File(files.get(key));
				FileBody fb = new FileBody(file);
				builder.addPart(key, fb);
			}
		}
		
		Map<String, String> params = getParams();
		if(params != null) {
			for(String key : params.keySet()) {
				builder.addTextBody(key, params.get(key));
			}
		}

		// Wrapped so that writing the body reports upload progress.
		ProgressiveEntity myEntity = new ProgressiveEntity(builder.build());
		httpPost.setEntity(myEntity);

		try {
			HttpResponse response = client.execute(httpPost);
			final Response<T> res;
			{//building response
				final Map<String, String> headerMap = new HashMap<String, String>();
				Header[] headers = response.getAllHeaders();
				if (headers != null) {
					for (int i = 0; i < headers.length; i++) {
						headerMap.put(headers[i].getName(), headers[i].getValue());
					}
				}
				NetworkResponse networkResponse = new NetworkResponse(response.getStatusLine().getStatusCode(),
						getContent(response), headerMap, response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED);
				res = parseNetworkResponse(networkResponse);
			}
			// Success is delivered on the main thread. Failures, including parse errors and
			// IOExceptions, reach errorListener on the upload thread.
			if(res.isSuccess()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						deliverResponse(res.result);
					}
				});
			}
			else {
				if(errorListener != null) {
					errorListener.onErrorResponse(res.error);
				}
			}
		} catch (IOException e) {//problem with response
			e.printStackTrace();
			if(errorListener != null) {
				errorListener.onErrorResponse(new VolleyError(e.getMessage()));
			}
		} finally {
			// Closes the connection this request's client opened, whether or not the reply was read.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Reads the body line by line, rejoins with "\n" and trims the result. For example
	 * "a\r\nb\r\n" becomes "a\nb". Bytes use the platform default charset.
	 */
	public static byte[] getContent(HttpResponse response) throws IOException {
		BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		String content = "", line;
		while((line = rd.readLine()) != null) {
			content += line + "\n";
		}
		return content.trim().getBytes();
	}


	/** 
	 * Subclasses must override this to receive the parsed response on the main thread when response succeeds.
	 */
	protected abstract void deliverResponse(T response);

	/**
	 * Override for special File POST parameters.
	 * @return  Map Of Files to pass by their paths. You need to know the name of each file in advance on the backend side.
	 */
	protected abstract Map<String, String> getFiles();

	/**
	 * Override for special image POST parameters.
	 * @return  Map Of Image to pass.
	 */
	protected abstract Map<String, Bitmap> getImages();

	/**
	 * Override for special POST parameters.
	 * @return  Map Of parameters to pass
	 */
	protected abstract Map<String, String> getParams();

	/** 
	 * Subclasses must override this to parse the result to any wanted objects
	 */
	protected abstract Response<T> parseNetworkResponse(NetworkResponse networkResponse);


	/**
	 * Delegates everything to the wrapped entity. Only writeTo differs: it routes the output
	 * through a stream that counts bytes.
	 */
	class ProgressiveEntity implements HttpEntity {
		HttpEntity mHttpEntity;

		ProgressiveEntity(HttpEntity httpEntity) {
			mHttpEntity = httpEntity;
		}

		@Override
		public void consumeContent() throws IOException {
			mHttpEntity.consumeContent();
		}

		@Override
		public InputStream getContent() throws IOException,
		IllegalStateException {
			return mHttpEntity.getContent();
		}

		@Override
		public Header getContentEncoding() {
			return mHttpEntity.getContentEncoding();
		}

		@Override
		public long getContentLength() {
			return mHttpEntity.getContentLength();
		}

		@Override
		public Header getContentType() {
			return mHttpEntity.getContentType();
		}

		@Override
		public boolean isChunked() {
			return mHttpEntity.isChunked();
		}

		@Override
		public boolean isRepeatable() {
			return mHttpEntity.isRepeatable();
		}

		@Override
		public boolean isStreaming() {
			return mHttpEntity.isStreaming();
		}

		@Override
		public void writeTo(OutputStream outstream) throws IOException {
			// The entity's own length is the progress total. HttpEntity reports a negative length
			// when the size is unknown.
			mHttpEntity.writeTo(new ProgressiveOutputStream(outstream, mHttpEntity.getContentLength()));
		}
	}
	/**
	 * Counts bytes as they are written and posts progress updates to the main thread.
	 */
	class ProgressiveOutputStream extends ProxyOutputStream {
		long totalLength;
		long totalTransferredBytes = 0;

		public ProgressiveOutputStream(OutputStream proxy, long contentLength) {
			super(proxy);
			totalLength = contentLength;
		}

		public void write(int b) throws IOException {
			super.write(b);
			totalTransferredBytes += 1;
			notifyProgress();
		}

		public void write(byte[] bts) throws IOException {
			super.write(bts);
			totalTransferredBytes += bts.length;
			notifyProgress();
		}

		public void write(byte[] bts, int st, int len) throws IOException {
			totalTransferredBytes += len;
			notifyProgress();
			out.write(bts, st, len);
		}

		private void notifyProgress() {
			if(progressListener != null) {
				// The runnable reads the counter when it runs, so a posted update may already
				// include bytes written after it was queued.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						progressListener.onProgress(totalTransferredBytes, totalLength);						
					}
				});
			}
		}
	}

	/**
	 * Forwards each write directly to the wrapped stream. FilterOutputStream would otherwise split
	 * array writes into single-byte write(int) calls. It would also send write(byte[]) through
	 * write(byte[], int, int), making a subclass count the same bytes twice.
	 */
	class ProxyOutputStream extends FilterOutputStream {

		public ProxyOutputStream(OutputStream proxy) {
			super(proxy);
		}
		public void write(int b) throws IOException {
			out.write(b);
		}
		public void write(byte[] bts) throws IOException {
			out.write(bts);
		}
		public void write(byte[] bts, int st, int len) throws IOException {
			out.write(bts, st, len);
		}
		public void flush() throws IOException {
			out.flush();
		}
		public void close() throws IOException {
			out.close();
		}
	}
}
