/*
 * Uploads a ticket photo, whose path arrives in the "pic" extra, together with a short text, and
 * can also post both to Sina Weibo. showImage decodes a downscaled thumbnail for preview. done
 * either uploads right away or, for a user who is not logged in, offers a guest upload or the
 * Login screen. upload recompresses the photo into a JPEG file, starts uploadHandler's background
 * multipart POST and then calls sendToSina. PhotoUploadResponseHandler throws for error statuses;
 * otherwise it posts a toast, deletes the temporary file and finishes the screen. The sync
 * checkbox follows the stored Weibo token, and checking it without a valid token starts
 * authorization through bindSina.
 */
package com.dalrivik.oil.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalrivik.oil.AzkApp;
import com.dalrivik.oil.R;
import com.dalrivik.oil.base.BaseActivity;
import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.http.BasicHttpClient;
import com.dalrivik.oil.util.AccessTokenKeeper;
import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.Base64;
import com.dalrivik.oil.util.DialogUtils;
import com.dalrivik.oil.util.ScreenMetrics;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UploadTicket extends BaseActivity {

	/**
	 * Intent extra key holding the file path of the photo to upload.
	 */
	public static final String PIC = "pic";
	private String filePathString;
	/**
	 * Written by upload and deleted by PhotoUploadResponseHandler once the server accepts the
	 * upload.
	 */
	File uploadFile;
	/**
	 * Created while the activity is constructed, so it is bound to the main thread's looper; the
	 * upload thread posts UI work back through it.
	 */
	private Handler handler = new Handler();
	private Dialog progressDialog;
	private CheckBox syncCheckBox;
	private Weibo mWeibo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_ticket);
		filePathString = getIntent().getStringExtra(PIC);
		AzkHelper.showLog("pic: " + filePathString);
		showImage();

		progressDialog = DialogUtils.initAZKDialog(this);

		// 初始化微博SDK
		mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY", "http://www.oilapp.example");

		syncCheckBox = (CheckBox) findViewById(R.id.sync_sina);
		initSinaAction();
	}

	private void initSinaAction() {
		// The box starts checked only when a stored token is still valid.
		Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(this);
		if (accessToken.isSessionValid()) {
			syncCheckBox.setChecked(true);
		} else {
			syncCheckBox.setChecked(false);
		}
		syncCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final CheckBox syncCheckBox = (CheckBox) v;
				Oauth2AccessToken accessToken = AccessTokenKeeper
						.readAccessToken(getActivity());
				// Only a check needs handling: without a valid token, authorization starts and the
				// box is cleared after 800 ms. AuthDialogListener.onComplete checks it again once
				// a token is stored.
				if (syncCheckBox.isChecked()) {
					if (!accessToken.isSessionValid()) {
						bindSina();
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								syncCheckBox.setChecked(false);
							}
						}, 800);
					}
				}

			}
		});
	}

	private void showImage() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image dimensions and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePathString, options);
		// The decoder leaves outWidth at -1 when the file cannot be decoded, and then no thumbnail
		// is shown.
		if (options.outWidth != -1) {
			// If 64 dp comes to 128 px, a 3000-px-wide photo gives 3000/128, truncated to 23; the
			// decoder then uses a power-of-two sample size at or below that (16). Images narrower
			// than 64 dp give 0, which is raised to 1 (full size).
			int scale = (int) (options.outWidth / ScreenMetrics.getDipToPx(64,
					getActivity()));
			if (scale <= 0) {
				scale = 1;
			}
			options.inSampleSize = scale;
			options.inJustDecodeBounds = false;
			Bitmap cameraBitmap = BitmapFactory.decodeFile(filePathString,
					options);
			ImageView thumb = (ImageView) findViewById(R.id.thumb);
			if (cameraBitmap != null) {
				thumb.setImageBitmap(cameraBitmap);
			} else {
				AzkHelper.showErrorLog("bitmap null");
			}
		}
	}

	/**
	 * The network work runs on a new thread because Android forbids network I/O on the main
	 * thread. A null file sends only the text part.
	 */
	public void uploadHandler(final File file, final String text) {
		progressDialog.show();
		new Thread() {
			@Override
			public void run() {

				DefaultHttpClient mHttpClient = BasicHttpClient
						.newInstance();
				try {
					BasicHttpClient.setUserAgent(mHttpClient,
							AzkHelper.sAzkUserAgent);
					AzkApp app = AzkHelper.getApp(UploadTicket.this.getActivity());
					HttpPost httppost = new HttpPost(Api.UPDATE_TICKET);
					// When logged in, the request carries a Basic Authorization header built from
					// username:password, plus AZK-AUTH-WAY when a token is stored.
					if (app.isLogin()) {
						String userInput = app.getUsername() + ":"
								+ ((AzkApp) getApplication()).getPassword();
						httppost.setHeader(
								"Authorization",
								"Basic "
										+ new String(Base64.encode(userInput
												.getBytes())));
						if (!TextUtils.isEmpty(app.getToken())) {
							httppost.addHeader("AZK-AUTH-WAY", "TOKEN_AUTH");
						}
					}
					MultipartEntity multipartEntity = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE);
					// The text is encoded as UTF-8 so that non-ASCII input reaches the server
					// intact.
					multipartEntity.addPart("text", new StringBody(text, Charset
							.forName("UTF-8")));
					if (file!= null) {
						multipartEntity.addPart("image", new FileBody(file,
								"image/jpg"));
					}
					httppost.setEntity(multipartEntity);
					// An HttpResponseException thrown by the response handler surfaces here and is
					// caught below.
					mHttpClient.execute(httppost,
							new PhotoUploadResponseHandler());
				} catch (HttpResponseException e) {
					// Both HttpResponseException and SocketTimeoutException are IOExceptions, so
					// they must be caught before the IOException clause; listed after it, they
					// would not compile.
					AzkHelper.showErrorLog("上传出错HttpResponseException:" + e.toString());
				} catch (SocketTimeoutException e) {
					// The toast has to be shown on the main thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AzkHelper.showToast(getActivity(),
									"上传发票超时了");

						}
					});

				} catch (IOException e) {
					AzkHelper.showErrorLog("上传出错IOException:" + e.toString());
				} finally {
					// Runs on every outcome: it releases the client's connections and hides the
					// dialog that upload showed.
					mHttpClient.getConnectionManager().shutdown();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.hide();

						}
					});
				}

			}
		}.start();
	}

	/**
	 * 是否发送到新浪
	 */
	private void sendToSina() {
		// Posts only when the box is checked and the stored token is valid. With a photo path it
		// uploads the original file, not the recompressed copy; without one it posts text only.
		if (syncCheckBox != null && syncCheckBox.isChecked()) {
			Oauth2AccessToken accessToken = AccessTokenKeeper
					.readAccessToken(this);
			if (accessToken.isSessionValid()) {
				StatusesAPI statusesAPI = new StatusesAPI(accessToken);
				EditText message = (EditText) findViewById(R.id.text);
				String statuses = message.getText().toString();
				if (!TextUtils.isEmpty(filePathString)) {
					statusesAPI.upload(statuses, filePathString, null, null,
							new RequestListener() {

								@Override
								public void onIOException(IOException e) {
								}

								@Override
								public void onError(WeiboException e) {
								}

								@Override
								public void onComplete(String response) {
								}
							});
				} else {
					statusesAPI.update(statuses, null, null,
							new RequestListener() {

								@Override
								public void onIOException(IOException e) {
								}

								@Override
								public void onError(WeiboException e) {
								}

								@Override
								public void onComplete(String response) {
								}
							});
				}
			}
		}
	}

	public void done(View v) {
		AzkApp app = AzkHelper.getApp(this);
		// For a guest, the dialog either uploads anyway or opens Login; choosing Login uploads
		// nothing.
		if (!app.isLogin()) {
			new AlertDialog.Builder(this)
					.setTitle("注册为正式会员？")
					.setMessage("你目前不是正式会员，成为正式会员可以获得勋章")
					.setPositiveButton("访客上传",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									upload();
								}
							})
					.setNegativeButton("登陆",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent login = new Intent(getActivity(),
											Login.class);
									startActivity(login);

								}
							}).show();
		} else {
			upload();
		}

	}

	private void upload() {
		progressDialog.show();
		// Each upload uses this fixed name on external storage, so it overwrites the previous
		// copy.
		uploadFile = new File(Environment.getExternalStorageDirectory(),
				"upload_ticket.jpg");
		EditText message = (EditText) findViewById(R.id.text);
		String text = message.getText().toString();
		try {
			// If decoding or writing fails (for example, a null bitmap when the file is
			// unreadable), the catch sends the text without an image.
			Bitmap bm = BitmapFactory.decodeFile(filePathString, null);
			OutputStream outStream = new FileOutputStream(uploadFile);
			try {
				bm.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
			} finally {
				outStream.close();
			}
			// The recompressed copy is on disk, so the bitmap's pixel memory is released right
			// away.
			bm.recycle();
			uploadHandler(uploadFile, text);
		} catch (Exception e) {
			uploadHandler(null, text);
			AzkHelper.showErrorLog(e);
		}
		// Runs as soon as the upload thread has started, without waiting for its result.
		sendToSina();
	}

	/**
	 * Kept so that onActivityResult can hand the SSO result back; it stays null when the web
	 * dialog path is used.
	 */
	SsoHandler mSsoHandler;

	/**
	 * 绑定新浪微博，微博客户端绑定优先
	 */
	private void bindSina() {
		// With the Weibo client installed, SSO through that client is used; otherwise mWeibo shows
		// its own authorization dialog.
		if (isSinaInstalled()) {
			mSsoHandler = new SsoHandler(getActivity(), mWeibo);
			mSsoHandler.authorize(new AuthDialogListener());
		} else {
			mWeibo.authorize(getActivity(), new AuthDialogListener());
		}
	}

	/**
	 * 微博认证授权回调类
	 */
	class AuthDialogListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			AzkHelper.showLog("AuthDialogListener onComplete");

			// The token is built from the returned bundle, and only a valid token is stored.
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			Oauth2AccessToken accessToken = new Oauth2AccessToken(token,
					expires_in);
			AzkHelper.showLog("accessToken.isSessionValid(): "
					+ accessToken.isSessionValid());
			if (accessToken.isSessionValid()) {
				// The formatted expiry time is used only for the log line below.
				String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
						.format(new Date(accessToken.getExpiresTime()));
				AzkHelper.showLog("认证成功: \r\n"
						+ "expires_in: " + expires_in + "\r\n有效期："
						+ date);
				AccessTokenKeeper.keepAccessToken(UploadTicket.this.getActivity(),
						accessToken);

				// Re-checks the box that the click listener cleared while authorization was
				// pending.
				syncCheckBox.setChecked(true);
				Toast.makeText(UploadTicket.this.getActivity(),
						"已成功绑定新浪微博", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			Toast.makeText(getApplicationContext(),
					"Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(getApplicationContext(),
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SSO 授权回调
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	private boolean isSinaInstalled() {
		Intent sinaIntent = new Intent();
		sinaIntent.setAction(Intent.ACTION_VIEW);
		sinaIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The client counts as installed when some activity can handle this sinaweibo: URI.
		sinaIntent.setData(Uri.parse("sinaweibo://splash"));
		return AzkHelper.isIntentAvailable(this, sinaIntent);
	}

	private class PhotoUploadResponseHandler implements
			ResponseHandler<Object> {

		@Override
		public Object handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			StatusLine status = response.getStatusLine();

			int statusCode = status.getStatusCode();
			AzkHelper.showLog("statusCode:" + statusCode);
			HttpEntity entity = response.getEntity();
			// The body is read before the status check so that it is logged even for error
			// responses.
			final String responseString = EntityUtils.toString(entity);
			AzkHelper.showLog("responseString:" + responseString);
			// Any status of 300 or above is turned into an exception, which uploadHandler catches;
			// the screen then stays open.
			if (statusCode >= 300) {
				throw new HttpResponseException(statusCode, status
						.getReasonPhrase());

			}
			// This runs on the upload thread, so the toast, the file deletion and finish are
			// posted to the main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					AzkHelper.showToast(getActivity(), "上传发票完成");
					if (uploadFile != null && uploadFile.exists()) {
						boolean deleteResult = uploadFile.delete();
						if (deleteResult) {
							AzkHelper.showLog("删除压缩图片uploadFile");
						}
					}
					finish();
				}
			});
			return null;

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DialogUtils.closeDialog(progressDialog);
	}

}
