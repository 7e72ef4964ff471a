package la.pic.data;

import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import la.pic.entities.JSONParsable;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.ContentEncodingHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance sends one request; an AsyncTask can be executed only once, so a new connector is
 * needed for every call.
 */
public class ApiConnector<T extends JSONParsable<T>> extends AsyncTask<Void, Void, Void> {

	public static final int HTTP_GET = 0;
	public static final int HTTP_POST = 1;
	public static final int HTTP_PUT = 2;
	public static final int HTTP_DELETE = 3;

	HttpRequest httpRequest;
	ConnectorListListener<T> _listListener;
	ConnectorResultListener<T> _resultListener;
	ArrayList<T> _listResult;
	T _result;
	String _error;
	T parsable;
	int _errorCode;

	/**
	 * Constructor for the ApiConnector class that will create the actual
	 * HttpRequest object. Default headers "Accept: application/json" and
	 * "Accept-Encoding: gzip,deflate" are added by default.
	 * 
	 * @param urlPart
	 * @param httpMethod
	 * @param typeToParse
	 */
	public ApiConnector(String urlPart, int httpMethod, T typeToParse) {
		// urlPart is joined after a slash, so "polls" becomes the base path followed by "/polls".
		String url = String.format("%s/%s", System.getProperty("la.pic.api", "https://api.service.example/api"), urlPart);
		parsable = typeToParse;
		// httpMethod must be one of the four constants; any other value leaves httpRequest null
		// and the next line throws NullPointerException.
		switch (httpMethod) {
		case HTTP_GET:
			httpRequest = new HttpGet(url);
			break;
		case HTTP_POST:
			httpRequest = new HttpPost(url);
			break;
		case HTTP_PUT:
			httpRequest = new HttpPut(url);
			break;
		case HTTP_DELETE:
			httpRequest = new HttpDelete(url);
			break;
		}
		httpRequest.addHeader("Accept", "application/json");
		httpRequest.addHeader("Accept-Encoding", "gzip,deflate");
	}

	public int getErrorCode() {
		return _errorCode;
	}

	/**
	 * Add an Authorization header (Auth) to the request. Use this method to add
	 * the current user id to the request
	 * 
	 * @param value
	 */
	public void setAuthHeader(String value) {
		httpRequest.addHeader("Auth", value);
	}

	/**
	 * Add any header you want to the request
	 * 
	 * @param key
	 * @param value
	 */
	public void addHeader(String key, String value) {
		httpRequest.addHeader(key, value);
	}

	/**
	 * Add a parameter value to the parameters collection.
	 * 
	 * @param key
	 * @param value
	 */
	public void setParameter(String key, String value) {
		// This goes into the request's HttpParams, which configure the client; it is not sent in
		// the URL or body.
		httpRequest.getParams().setParameter(key, value);
	}

	/**
	 * Add post data to the request from a list of key-value paired
	 * NameValuePairs. Note that there is no possibility to send
	 * files as entities with this method.
	 * 
	 * @param params
	 * @throws UnsupportedEncodingException
	 * @throws MethodNotSupportedException
	 */
	public void setPostData(List<NameValuePair> params) throws UnsupportedEncodingException, MethodNotSupportedException {
		// Only POST and PUT carry a body; GET and DELETE throw here.
		if (!(httpRequest instanceof HttpEntityEnclosingRequest)) {
			throw new MethodNotSupportedException("This method is not available for this HttpMethod");
		}
		HttpEntityEnclosingRequest method = (HttpEntityEnclosingRequest) httpRequest;
		method.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
	}

	public void setMultiPartPostData(List<NameValuePair> params) throws UnsupportedEncodingException, MethodNotSupportedException {
		if (!(httpRequest instanceof HttpEntityEnclosingRequest)) {
			throw new MethodNotSupportedException("This method is not available for this HttpMethod");
		}
		HttpEntityEnclosingRequest method = (HttpEntityEnclosingRequest) httpRequest;

		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		for (int i = 0; i < params.size(); i++) {
			// names starting with "Image" carry file paths, unless the value is a yes/no flag
			if (params.get(i).getName().startsWith("Image") && !params.get(i).getValue().equalsIgnoreCase("yes")
					&& !params.get(i).getValue().equalsIgnoreCase("no")) {
				entity.addPart(params.get(i).getName(), new FileBody(new File(params.get(i).getValue())));
			} else
				entity.addPart(params.get(i).getName(), new StringBody(params.get(i).getValue(), Charset.forName("UTF-8")));
		}

		method.setEntity(entity);
	}

	/**
	 * Execute the Http request and return the response as a string. Use this
	 * method if you are not expecting the result to be validated in any way
	 * (like a JSON object list) Keep in mind this is a synchronous method, so
	 * it should be implemented inside an AsyncTask to prevent doing methods in
	 * the UI thread. It can be done as well with a Service.
	 * 
	 * @return
	 * @throws IOException
	 */
	public String executeForString() throws IOException {
		// A new client is built for every call, and the call blocks until the response arrives. It
		// unpacks the gzip or deflate bodies that the Accept-Encoding header allows.
		HttpClient client = new ContentEncodingHttpClient();
		// it summarizes the response in a string in a much simpler way than
		// using HttpResponse
		BasicResponseHandler handler = new BasicResponseHandler();
		HttpUriRequest request = (HttpUriRequest) httpRequest;
		// BasicResponseHandler throws HttpResponseException for a status of 300 or more, so only
		// success bodies are returned.
		try {
			return client.execute(request, handler);
		} finally {
			// the client's connections are released once the call is over
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * After setting up the parameters for the HttpRequest, execute this
	 * function to parse JSON objects. Pass the listener to respond to the
	 * request.
	 * 
	 * @param listener
	 */
	public void executeForResultAsync(ConnectorListListener<T> listener) {
		_listListener = listener;
		// On Honeycomb and later this runs on the thread pool, so list requests can run in
		// parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			//AsyncTask.executeOnExecutor method is only available for honeycomb+
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
			// default async task behavior, executes a single thread.
			this.execute();
	}

	/**
	 * After setting up the parameters for the HttpRequest, execute this
	 * function to parse a JSON object. Pass the listener to respond to the
	 * request.
	 * 
	 * @param listener
	 */
	public void executeForResultAsync(ConnectorResultListener<T> listener) {
		_resultListener = listener;
		// Unlike the list overload, this uses execute(), which runs one task at a time on
		// Honeycomb and later.
		this.execute();
	}

	@Override
	protected Void doInBackground(Void... voids) {
		String result = null;
		try {
			result = executeForString();
		} catch (ClientProtocolException e) {
			// HttpResponseException is a kind of ClientProtocolException, so the status code is
			// read only for it; otherwise _errorCode stays 0.
			if (e instanceof HttpResponseException) {
				HttpResponseException httpError = (HttpResponseException) e;
				_errorCode = httpError.getStatusCode();
				_error = httpError.getMessage();
			} else {
				_error = "Client error. " + e.getMessage();
			}
			e.printStackTrace();
		} catch (IOException e) {
			_error = "No connection to server.";
			e.printStackTrace();
		}
		if (result != null) {
			if (_listListener != null) {
				try {
					// A JSON array with no usable items gives an empty list; if the request
					// failed, the listener gets null.
					_listResult = new ArrayList<T>();
					JSONArray array = new JSONArray(result);
					for(int i=0;i<array.length();i++){
						JSONObject item;
						try {
							item = array.getJSONObject(i);
							// The passed instance acts as a factory: Parse builds a new T from
							// each object.
							_listResult.add(parsable.Parse(item));
						} catch (JSONException e) {
							// malformed objects are skipped
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {
					_error = "Error reading results.";
					e.printStackTrace();
				}
			}
			if (_resultListener != null) {
				try {
					JSONObject jObject = new JSONObject(result);
					_result = parsable.Parse(jObject);
				} catch (JSONException e) {
					_error = "Error reading results.";
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Runs on the UI thread. On failure result is null or partial and error holds a message;
		// on success error is null.
		if (_listListener != null) {
			_listListener.OnPostExecute(_listResult, _error);
		}
		if (_resultListener != null) {
			_resultListener.OnPostExecute(_result, _error);
		}
	}

	/**
	 * Listener to define the behavior of the request when it is completed. It
	 * should be passed as a parameter of
	 * {@link #executeForResultAsync(ConnectorListListener)}.
	 */
	public interface ConnectorListListener<T> {
		public void OnPostExecute(ArrayList<T> result, String error);
	}

	public interface ConnectorResultListener<T> {
		public void OnPostExecute(T result, String error);
	}

}
