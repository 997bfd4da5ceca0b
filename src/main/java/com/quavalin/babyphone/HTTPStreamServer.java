/*
 * Serves live microphone audio over HTTP as an MPEG-4 stream. The constructor binds a server
 * socket on a free port and starts a daemon thread whose accept loop hands each connection to an
 * HttpSession, which runs on its own daemon thread. A session parses the GET request. When there
 * is no Range header, or the range starts at 0, it rebuilds the shared MediaRecorder under a lock
 * on the server. The recorder writes into one end of a loopback socket pair, and the other end,
 * mInputStreamRecorder, is copied to the client. shutdown closes the sockets, stops the recorder
 * and waits for the accept thread.
 */
package com.quavalin.babyphone;

import android.media.MediaRecorder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public class HTTPStreamServer {

	private static final String HTTP_200_OK = "200 OK";
	private static final String HTTP_206_PARTIAL_CONTENT = "206 Partial Content";
	private static final String HTTP_400_BADREQUEST = "400 Bad Request";
	// Status-Code 416.
	private static final String HTTP_416_RANGE_NOT_SATISF = "416 Range not satisfiable";
	private static final String HTTP_500_INTERNALERROR = "500 Internal Server Error";

	final static String STREAM_LINK = "babyphone.mp4";
	
	private final static String TAG = "BabyPhone" + HTTPStreamServer.class.getSimpleName();

	private final ServerSocket mServerSocket_HTTPstream;
	private MediaRecorder mRecorder;

	private Thread mMainThread;
	private ServerSocket mServerSocket_localMediaplayerLoopback;
	private Socket mSocket_localMediaplayerLoopback;
	private InputStream mInputStreamRecorder;
	private final String mMimeType = "audio/mpeg-4";

	/**
	 * Declared length of the stream: it sets the end of every unranged Content-Range and caps the
	 * unranged copy, and a range starting at or beyond it, such as bytes=2115584-, gets 416.
	 */
	private final static long SIZE_BYTES = 2115584L;
		// 0-2115583
	
	public HTTPStreamServer() throws IOException {
		mServerSocket_HTTPstream = new ServerSocket(0);
			// bind to available port (anywhere)		
		mMainThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Socket socket;
				try {
					// The loop ends only when accept throws, for instance after shutdown closes
					// the server socket, which lets the join in shutdown return.
					while (true) {
						socket = mServerSocket_HTTPstream.accept();
						new HttpSession(socket);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}});
		mMainThread.setName("HttpStreamThread");
		mMainThread.setDaemon(true);
		mMainThread.start();
		Log.i(TAG, "stream available on " + getUri("127.0.0.1"));
	}

	/**
	 * Tears down the previous recorder and loopback sockets, then builds a fresh connected pair: a
	 * listening socket on a free port, a client socket connected to it, and the accepted side,
	 * whose input stream becomes mInputStreamRecorder. Both callers hold the server lock and call
	 * start afterwards.
	 */
	private void initializeMediaRecorder() throws IOException {
		
		Log.i(TAG, "initializing recorder");
		
		try {
			if(mRecorder != null) {
				mRecorder.stop();
				mRecorder.release();	
			}
			if(mServerSocket_localMediaplayerLoopback != null)
				mServerSocket_localMediaplayerLoopback.close();
			if(mSocket_localMediaplayerLoopback != null)
				mSocket_localMediaplayerLoopback.close();
			if(mInputStreamRecorder != null)
				mInputStreamRecorder.close();

			mServerSocket_localMediaplayerLoopback = new ServerSocket(0);
			int localPort = mServerSocket_localMediaplayerLoopback.getLocalPort();
			// Connecting before accept works on one thread because the connection completes in the
			// listen backlog, so the accept below returns at once.
			mSocket_localMediaplayerLoopback = new Socket(InetAddress.getLocalHost(), localPort);
			Socket s = mServerSocket_localMediaplayerLoopback.accept();

			mInputStreamRecorder = s.getInputStream();
			Log.i(TAG, "created local socket for mediarecorder on " + localPort);

		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			throw e1;
		} catch (IOException e1) {
			e1.printStackTrace();
			throw e1;
		}

		mRecorder = new MediaRecorder();  
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);  
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);  
		
		mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				Log.w(TAG, "MediaRecorder onInfo() " + what + " " + extra);
			}});
		mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
			@Override
			public void onError(MediaRecorder mr, int what, int extra) {
				Log.e(TAG, "MediaRecorder onError() " + what + " " + extra);
			}});
		
		try {

			// the recorder writes into the loopback socket, read back via mInputStreamRecorder
			ParcelFileDescriptor pfd = ParcelFileDescriptor.fromSocket(mSocket_localMediaplayerLoopback);
			pfd.getFileDescriptor().sync();			
			mRecorder.setOutputFile(pfd.getFileDescriptor());
			
			mRecorder.prepare();
			pfd.close(); // the recorder holds its own copy now

		} catch (IOException e) {
			Log.e(TAG, "MediaRecorder setup error: " + e.toString());
			e.printStackTrace();
			// Because the field is cleared and the exception rethrown, the caller's start is never
			// reached.
			mRecorder = null;
			throw e; // the request gets an error
		}

	}

	public Uri getUri(String myAddress) {
		int port = mServerSocket_HTTPstream.getLocalPort();
		String url = "http://" + myAddress + ':' + port;
		return Uri.parse(url + '/' + URLEncoder.encode(STREAM_LINK));
	}

	/**
	 * Closing the HTTP server socket first makes accept throw, which ends the accept thread so the
	 * final join returns; an exception on the way, such as from stop, skips the remaining steps,
	 * including the join.
	 */
	public void shutdown() {

		try {
			if (mServerSocket_HTTPstream != null)
				mServerSocket_HTTPstream.close();
			if (mInputStreamRecorder != null)
				mInputStreamRecorder.close();
			if (mSocket_localMediaplayerLoopback != null)
				mSocket_localMediaplayerLoopback.close();
			if (mServerSocket_localMediaplayerLoopback != null)
				mServerSocket_localMediaplayerLoopback.close();

			if(mRecorder != null) {
				mRecorder.stop();
				mRecorder.release();
			}
			
			mMainThread.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles one connection: the constructor starts a thread that parses a single request and
	 * answers it, and the socket is closed when the handler ends.
	 */
	private class HttpSession implements Runnable {
		private final Socket mmSocket;

		private long mmLastEndAt = 0;

		HttpSession(Socket s) {
			mmSocket = s;

			Log.i(TAG, "Serving request on " + s.getInetAddress());

			Thread t = new Thread(this, "HttpResponse");
			t.setDaemon(true); // closing the server shouldn't wait for this thread
			t.start();
		}

		public void run() {
			handleResponse(mmSocket);
		}

		private void handleResponse(Socket socket) {

			Properties headers;

			try {
				InputStream inS = socket.getInputStream();
				if (inS == null) {
					return;
				}

				// we now get the HTTP header of the request
				byte[] buf = new byte[8192];
				// Only this first read is parsed, so header bytes that arrive after it or beyond
				// 8192 bytes are not seen; a read of zero bytes or end of stream sends nothing,
				// and the socket is just closed.
				int rlen = inS.read(buf, 0, buf.length); // read from InputStream

				if (rlen > 0) {
					ByteArrayInputStream hbis = new ByteArrayInputStream(buf, 0, rlen);
					BufferedReader hin = new BufferedReader(new InputStreamReader(hbis));
					Properties pre = new Properties();

					// False for an empty request or a method other than GET; the connection is
					// then closed with no response.
					if (!decodeHeader(socket, hin, pre)) {
						return;
					}

					String range = pre.getProperty("range");
					String status = HTTP_200_OK;

					headers = new Properties();
					headers.put("Accept-Ranges", "bytes");

					if (range == null) {
						// no range requested: stream live from the recorder
						status = HTTP_200_OK;

						String rangeSpec = "bytes 0-" + (SIZE_BYTES - 1) + "/*";
						headers.put("Content-Range", rangeSpec);
						mmLastEndAt = SIZE_BYTES - 1;

						// The lock keeps two sessions from tearing down and rebuilding the
						// recorder at the same time; the newer session replaces the recorder and
						// the stream that an earlier one may still be reading.
						synchronized (HTTPStreamServer.this) { // one session at a time replaces the recorder
							initializeMediaRecorder();
							mRecorder.start();
						}

						sendResponseHeader(socket, status, mMimeType, headers, null);
						// No Content-Length is sent, so the client reads until the copy stops and
						// the socket closes.
						sendResponsePayloadInfiniteStream(socket, mInputStreamRecorder);

					} else {
						// partial content request

						if (!range.startsWith("bytes=")) {
							// sendError always throws, so the substring below is skipped for a
							// header without the bytes= prefix.
							sendError(socket, HTTP_416_RANGE_NOT_SATISF, null);
						}
						range = range.substring(6);
						long startFrom = 0, endAt = -1;

						int minus = range.indexOf('-');
						// A start value is required. For bytes=100- the empty end fails to parse,
						// leaving startFrom 100 and endAt -1. A suffix form such as bytes=-500 has
						// minus at 0 and keeps startFrom 0 and endAt -1.
						if (minus > 0) {
							try {
								startFrom = Long.parseLong(range.substring(0, minus));
								endAt = Long.parseLong(range.substring(minus + 1));
							} catch (NumberFormatException ignoreCosUncommitted) {
							}
						}

						if (startFrom >= SIZE_BYTES) {
							sendError(socket, HTTP_416_RANGE_NOT_SATISF, null);
							inS.close();
							return;
						}
						
						// An open end runs to the declared size, so bytes=100- becomes 100-2115583
						// with sendCount 2115484.
						if (endAt < 0) {
							endAt = SIZE_BYTES - 1;
						}
						
						// write exactly this amount of data, from startFrom to endAt
						int sendCount = (int) (endAt - startFrom + 1);
						if (sendCount < 0) {
							sendCount = 0;
						}

						status = HTTP_206_PARTIAL_CONTENT;
						if (startFrom != mmLastEndAt)
							Log.e(TAG, "startFrom != mLastEndAt (" + startFrom + ", " + mmLastEndAt);

						headers.put("Content-Length", "" + sendCount);

						String rangeSpec = "bytes " + startFrom + "-" + endAt + "/" + "*";
						headers.put("Content-Range", rangeSpec);
						mmLastEndAt = endAt;

						// Only a range starting at 0 restarts the recorder; other ranges read on
						// from wherever the current recorder stream is, so the offsets choose how
						// many bytes are sent, not which ones.
						if (startFrom == 0) {
							synchronized (HTTPStreamServer.this) {
								initializeMediaRecorder();
								mRecorder.start();
							}
						}

						sendResponseHeader(socket, status, mMimeType, headers, null);

						sendResponsePayload(socket, mInputStreamRecorder, sendCount);
					}
					// Closing the socket's input stream closes the socket as well.
					inS.close();
				}
			} catch (IOException ioe) {
				try {
					sendError(socket, HTTP_500_INTERNALERROR, "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
				} catch (Throwable t) {
					}
			} catch (InterruptedException ie) {
				
			} finally {
				try {
					socket.close(); // also when the request was not served
				} catch (IOException e) {
				}
			}
		}


		/**
		 * Decodes the Http request
		 */
		private boolean decodeHeader(Socket socket, BufferedReader in, Properties pre) throws InterruptedException {
			try {
				// read request line
				String inLine = in.readLine();
				if (inLine == null) {
					return false;
				}

				// Splits a request line such as GET /babyphone.mp4 HTTP/1.1 into method, path and
				// version; the path is only logged, so every GET path gets the same stream.
				StringTokenizer st = new StringTokenizer(inLine);
				if (!st.hasMoreTokens()) {
					sendError(socket, HTTP_400_BADREQUEST, "Syntax error");
				}

				String method = st.nextToken();
				if (!method.equals("GET")) {
					return false;
				}

				if (!st.hasMoreTokens()) {
					sendError(socket, HTTP_400_BADREQUEST, "Missing URI");
				}
				String path = st.nextToken();
				String logtext = "seeing " + method + " request for " + path;

				while (st.hasMoreTokens()) {
					logtext += ", " + st.nextToken();
				}
				Log.e(TAG, logtext);

				Log.e(TAG, "HTTP header of request:");
				// Reads until the buffered bytes run out rather than stopping at the blank line;
				// lines without a colon, including that blank line, are skipped.
				while (true) {
					String line = in.readLine();
					if (line == null) {
						Log.e(TAG, "    -----------");
						break;
					}
					int p = line.indexOf(':');
					if (p >= 0) {
						// Keys are lowercased so that a Range header is found by
						// getProperty("range").
						String atr = line.substring(0, p).trim().toLowerCase();
						String val = line.substring(p + 1).trim();
						pre.put(atr, val);
					}
				}
			} catch (IOException ioe) {
				// sendError throws, so an I/O error never reaches the return true.
				sendError(socket, HTTP_500_INTERNALERROR,  "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
			}

			return true;
		}
	}

	/**
	 * Writes a text/plain reply and always throws InterruptedException so that callers unwind;
	 * when msg is non-null the socket is closed here, otherwise the handler's finally closes it.
	 */
	private static void sendError(Socket socket, String status, String msg) throws InterruptedException {
		sendResponseHeader(socket, status, "text/plain", null, msg);
		throw new InterruptedException();
	}

	/**
	 * Copies at most maxSize bytes from in to out
	 */
	private static void copyStreamOrig(InputStream in, OutputStream out, byte[] tmpBuf, long maxSize) throws IOException {
		for (; maxSize > 0;) {
			int count = (int) Math.min(maxSize, tmpBuf.length);
			count = in.read(tmpBuf, 0, count);
			if (count < 0) {
				break;
			}
			out.write(tmpBuf, 0, count);
			maxSize -= count;
		}
	}

	/**
	 * Writes the status line, the Content-Type and each given header, then the blank line; with
	 * errMsg the text follows as the body and the socket is closed. Write failures are swallowed,
	 * so the caller cannot tell whether anything reached the client.
	 */
	private static void sendResponseHeader(Socket socket, String status, String mimeType, Properties header, String errMsg) {


		Log.e(TAG, "sending HTTP response");

		try {
			OutputStream out = socket.getOutputStream();
			PrintWriter pw = new PrintWriter(out);
			String retLine = "HTTP/1.1 " + status + " \r\n";

			pw.print(retLine);
			Log.e(TAG, "    " + retLine);
			if (mimeType != null) {
				String mT = "Content-Type: " + mimeType + "\r\n";
				pw.print(mT);
				Log.e(TAG, "    " + mT);
			}

			if (header != null) {
				// Properties enumerates in hash order, so the headers may go out in a different
				// order from the one in which they were put.
				Enumeration<Object> e = header.keys();
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					String value = header.getProperty(key);
					String l = key + ": " + value + "\r\n";
					pw.print(l);
					Log.e(TAG, "    " + l);
				}
			}

			pw.print("\r\n");
			pw.flush();

			if (errMsg != null) {
				pw.print(errMsg);
				pw.flush();
			}
			out.flush();

			if (errMsg != null) {
				out.close();
			}
		} catch (IOException ioe) {
			// Couldn't write? No can do.
		} finally {
			if (errMsg != null) {
				try {
					socket.close();
				} catch (Throwable t) {
				}
			}
		}
	}


	/**
	 * Just sends some bytes.
	 */
	private static void sendResponsePayload(Socket socket, InputStream isInput, int sendCount) {
		// Copies up to sendCount bytes, stopping early at end of stream, then closes the socket;
		// e.g. sendCount 20480 read in full logs served 20kb.
		long toServe = sendCount;
		try {
			OutputStream out = socket.getOutputStream();

			byte[] buf = new byte[10240];

			while ( toServe > 0 ) {

				int count =	(int) Math.min(toServe, buf.length);
				// Blocks until the recorder has produced data, so the recording paces the
				// response.
				count = isInput.read(buf, 0, count);
				if ( count < 0 ) {
					// end
					break;  // leave inner loop
				} else {
					out.write(buf, 0, count);

					toServe -= count;
				}
			}	  

			out.flush();
			out.close();

		} catch (IOException ioe) {
		} finally {
			try {
				socket.close();
			} catch (Throwable t) {
			}
		}

		Log.e(TAG, "served " + (sendCount - toServe)/1024 + "kb");
	}

	private static void sendResponsePayloadInfiniteStream(Socket socket, InputStream isInput) {

		Log.e(TAG, "starting to send from stream...");
		long sent = 0;
		
		try {
			OutputStream out = socket.getOutputStream();

			byte[] buf = new byte[10240];
			int count = 0;
			
			// Stops once about SIZE_BYTES have been sent or the recorder stream ends; each read
			// asks for a whole buffer, so the last one can overshoot the declared size by up to
			// 10239 bytes.
			while ( sent < SIZE_BYTES && count >= 0) {

				count = isInput.read(buf, 0, buf.length);
				if ( count >= 0 ) {
					out.write(buf, 0, count);
				}
				sent += count;
				Log.i(TAG, "*******served " + (sent/1024) + "kb from stream");

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			

			out.flush();
			out.close();

		} catch (IOException ioe) {
		} finally {
			try {
				socket.close();
			} catch (Throwable t) {
			}
		}

		Log.e(TAG, "served " + (sent)/1024 + "kb, done");
	}

}
