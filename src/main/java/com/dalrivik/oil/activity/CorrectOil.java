/*
 * Implements a screen where the user submits a text correction about an oil station, optionally
 * with a photo, and can also post the same text to Sina Weibo. The user picks a photo through
 * `chooseTicket`, which starts the camera or gallery; `onActivityResult` resolves the returned
 * photo to a file path in `filePathString`, and `showImage` draws a thumbnail from it. `done` then
 * calls `upload`, which re-encodes the photo to a fixed JPEG on external storage, sends a
 * multipart POST on a background thread through `uploadHandler`, and immediately calls
 * `sendToSina`. `PhotoUploadResponseHandler` ends a successful upload by deleting the temporary
 * JPEG and finishing the activity. Weibo binding goes through `bindSina` and `AuthDialogListener`,
 * which store the token and tick `syncCheckBox`.
 */
package com.dalrivik.oil.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrivik.oil.AzkApp;
import com.dalrivik.oil.R;
import com.dalrivik.oil.base.BaseActivity;
import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.http.BasicHttpClient;
import com.dalrivik.oil.model.OilStation;
import com.dalrivik.oil.util.AccessTokenKeeper;
import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.Base64;
import com.dalrivik.oil.util.DialogUtils;
import com.dalrivik.oil.util.ScreenMetrics;
import com.dalrivik.oil.util.StringUtils;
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
import org.json.JSONArray;

@SuppressLint("SimpleDateFormat")
public class CorrectOil extends BaseActivity {
	
	public static final String PIC = "pic";
	
    /**
     * Looked up lazily in `done`; `upload` reads it without a null check, so `upload` relies on
     * `done` having assigned it first.
     */
    private EditText editText;
    
    /**
     * Supplies the shown name, the `station_id` form field and the JSON location that `sendToSina`
     * uses for coordinates.
     */
    private OilStation station;
    
    /**
     * Shown when an upload starts, hidden from the worker thread through `runOnUiThread`, and
     * closed in `onDestroy`.
     */
    private Dialog progressDialog;
    
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * the HTTP thread run on the UI thread.
     */
    private Handler handler = new Handler();
    
  //上传文件
    private File uploadFile;
    
	/**
	 * Request codes for the camera and gallery results; `onActivityResult` forwards any other code
	 * to the Weibo SSO handler.
	 */
	private static final int FROM_CAPTURE = 110;
	
	private static final int FROM_IMAGE = 111;
	
	/**
	 * 相机拍照时，相片存储uri
	 */
	private Uri pictureUri;
	
	/**
	 * True means `pictureUri` is a plain file URI for `replaceFile`, so the capture result is read
	 * from that file's path instead of being queried from MediaStore.
	 */
	private boolean prepareUriFailed;
	
	private File replaceFile;
	
	//sina
	private Weibo mWeibo;
	/**
	 * File system path of the last photo that was chosen successfully; `showImage`, `upload` and
	 * `sendToSina` all read it.
	 */
	private String filePathString;
	private CheckBox syncCheckBox;
    /**
     * Set only when the Weibo client is installed; once non-null, it receives the activity results
     * that are not photo results.
     */
    SsoHandler mSsoHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any view lookup, and `syncCheckBox` must be assigned
		// before `initSinaAction` uses it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.correct_oil);
		
		// The starting intent must carry an `OilStation` under the key "station", because its name
		// is read on the next lines.
		station = (OilStation) getIntent().getSerializableExtra("station");
		
		TextView oilName = AzkHelper.getTextView(this, R.id.oil_station_name);
		oilName.setText(station.getName());
		
		progressDialog = DialogUtils.initAZKDialog(this);
		
		//初始化新浪连接
		mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY", "http://www.oilapp.example");
		syncCheckBox = (CheckBox)findViewById(R.id.sync_sina);
		initSinaAction();
	}
	
	/**
	 * 初始化相机拍照的照片URI
	 */
	private void initPictureUri() {
		// The MediaStore title is a timestamp string built from the "yyyyMMddHHmmssSS" pattern, so
		// the camera writes into a new row each time.
		try {
			pictureUri = prepareImageFile(new SimpleDateFormat(
					"yyyyMMddHHmmssSS").format(new Date()),
					"oilapp camera image");
			prepareUriFailed = false;
		} catch (Exception ex) {
			AzkHelper.showErrorLog("prepareUriFailed, 创建图片uri执行出错："
					+ ex.getMessage());
			//第一种方式无法获取uri，采用第二种方法
			AzkHelper.showErrorLog("通过new file创建图片uri");
			replaceFile = new File(Environment.getExternalStorageDirectory(),
					new SimpleDateFormat("yyyyMMddHHmmssSS").format(new Date())
							+ ".jpg");
			pictureUri = Uri.fromFile(replaceFile);
			prepareUriFailed = true;
		}
	}
	
    /**
     * 创建图片文件，供拍照或者图片处理新建照片地址
     * 
     * @param adefaultTitle
     *            图片标题
     * @param adefaultDescription
     *            图片描述
     * @return the photo's Uri
     */
    private Uri prepareImageFile(String adefaultTitle, String adefaultDescription) {
    	// Inserts an empty image row into external MediaStore; the content URI it returns is what
    	// the camera is told to write into.
    	AzkHelper.showLog("开始准备图片Uri: " + adefaultTitle);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, adefaultTitle);
        if (adefaultDescription != null) {
            values.put(MediaStore.Images.Media.DESCRIPTION, adefaultDescription);
        }

        return getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
    
    /**
     * 选择发票图片：相机拍摄或手机相册
     * 
     * @param view
     */
    public void chooseTicket(final View view) {
        // The first item (index 0) opens the camera and any other item opens the gallery.
        final CharSequence[] items = { "相机拍摄", "手机相册" };
        new AlertDialog.Builder(this)
                .setTitle("晒发票")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case 0:
                            AzkHelper.showToast(getActivity(), "相机拍摄");
                            
                            Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Must run before `putExtra`, so that each capture gets a fresh output
                            // URI and the matching `prepareUriFailed` flag.
                            initPictureUri();
                            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
                            startActivityForResult(intentCamera, FROM_CAPTURE);
                            break;
                        default:
                            AzkHelper.showToast(getActivity(), "手机相册");
                            
                            Intent intentImage = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                            intentImage.setType("image/*");
                            startActivityForResult(intentImage, FROM_IMAGE);
                        }
                    }
                }).show();
    }
    
    /**
     * Resolves a content URI to a file path by querying the MediaStore DATA column and reading the
     * first row; `managedQuery` leaves the cursor's lifecycle to the activity.
     */
    public String getRealPathFromURI(Uri contentUri) { 
    	AzkHelper.showLog("执行getRealPathFromURI, contentUri:" + contentUri);
    	
        String[] proj = { MediaStore.Images.Media.DATA };
        //查询多媒体数据库
        Cursor cursor = managedQuery(contentUri, proj, null, null, null); 
        //获得图片路径所在列的索引值
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        //将光标移至开头 ，这个很重要，不小心很容易引起越界
        cursor.moveToFirst();
        //最后根据索引值获取图片路径
        String retPath = cursor.getString(column_index);
        AzkHelper.showLog("返回值:" + retPath);
        return retPath;
    }  
    
     
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled, so a cancelled pick keeps the previously chosen
        // photo.
        if (resultCode == RESULT_OK) {
        	String picUriString = null;
        	switch (requestCode) {
            case FROM_CAPTURE:
            	AzkHelper.showToast(getActivity(), "拍照完成");
            	if (prepareUriFailed) {
                    // Parsing the plain file path and calling `toString` yields that same path
                    // string, which is then used as the file path.
                    picUriString = Uri.parse(replaceFile.getPath()).toString();
                } else {
                	picUriString = this.getRealPathFromURI(pictureUri);
                }
            	break;
            case FROM_IMAGE:
            	AzkHelper.showToast(getActivity(), "选择图片完成");
               // An empty data URI breaks out early with `picUriString` still null, so no
               // thumbnail or path change follows.
               if (data.getData() != null) {
            	   if (TextUtils.isEmpty(data.getData().toString())) {
            		   AzkHelper.showErrorLog("getData is empty");
            		   break;
            	   } else {
            		   AzkHelper.showLog("data.getData():" + data.getData().toString());
            	   }
            	   pictureUri = data.getData();
                   picUriString = this.getRealPathFromURI(pictureUri);
            	}
               break;	
            default:
                break;
            }
        	// Photo results update the path only when it is non-empty; all other request codes
        	// belong to the Weibo SSO authorization flow.
        	if (requestCode == FROM_CAPTURE || requestCode == FROM_IMAGE) {
        		if (!TextUtils.isEmpty(picUriString)) {
        			filePathString = picUriString;
        			showImage();
        		}
        	} else {
        		if (mSsoHandler != null) {
					mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
				}
        	}
        }
   }
	
	
	/**
	 * The checkbox starts ticked only when a stored Weibo token is still valid.
	 */
	private void initSinaAction() {
		Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(this);
		if (accessToken.isSessionValid()) {
			syncCheckBox.setChecked(true);
		} else {
			syncCheckBox.setChecked(false);
		}
		
		// Ticking the box without a valid token starts binding and unticks the box after 800 ms;
		// `AuthDialogListener` ticks it again only if authorization succeeds.
		syncCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	final CheckBox syncCheckBox = (CheckBox)v;
            	Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(getActivity());
            	if (syncCheckBox.isChecked() && !accessToken.isSessionValid()) {
            		bindSina();
            		
            		// The click arrives on the UI thread, so this handler posts the untick back to
            		// that thread.
            		Handler handler = new Handler(); 
                    handler.postDelayed(new Runnable() { 
                        public void run() { 
                        	syncCheckBox.setChecked(false);
                        }
                    }, 800);
            	}
            }
        });
	}
	
	
	/**
	 * Posts only when the box is ticked and the stored token is valid; the location is a JSON
	 * array in lng, lat order, so "[116.3,39.9]" gives lat "39.9" and lng "116.3", and a parse
	 * failure leaves both null.
	 */
	private void sendToSina() {
		if (syncCheckBox != null && syncCheckBox.isChecked()) {
			Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(this);
			if (accessToken.isSessionValid()) {
				StatusesAPI statusesAPI = new StatusesAPI(accessToken);
				EditText editText = (EditText)findViewById(R.id.text);
				
				String status = editText.getText().toString();
				String lat = null;
				String lng = null;
        		String loc = station.getLoc();
        		try {
            		JSONArray jsonArray = new JSONArray(loc);
            		lat = jsonArray.getString(1);
            		lng = jsonArray.getString(0);
                } catch (Exception e) {
                	AzkHelper.showErrorLog(e);
                }
        		
        		// With a chosen photo it uploads the original file rather than the re-encoded
        		// JPEG; the listeners are empty, so the outcome is never reported.
        		if (!TextUtils.isEmpty(filePathString)) {
        			statusesAPI.upload(status, filePathString, lat, lng, new RequestListener() {
            			@Override
            			public void onComplete(String response) {
            			}

            			@Override
            			public void onIOException(IOException e) {
            			}

            			@Override
            			public void onError(WeiboException e) {
            			}
            		});
        		} else {
        			statusesAPI.update(status, lat, lng, new RequestListener() {
            			@Override
            			public void onComplete(String response) {
            			}

            			@Override
            			public void onIOException(IOException e) {
            			}

            			@Override
            			public void onError(WeiboException e) {
            			}
            		});
        		}
			}
		}
	}
	
	/**
	 * Decodes twice: first only the bounds, then a bitmap subsampled so its width comes near 64dp;
	 * for example, 1280px wide at 2px per dp gives 1280/128 = 10, which the decoder rounds down to
	 * a power of two.
	 */
	private void showImage() {
		//设置宽和高，Options的含义是参数的集合
		BitmapFactory.Options options = new BitmapFactory.Options();
		/*
		 * 先只解析图片的边界尺寸，获取图片的宽和高，此时不生成bitmap
		 */
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePathString, options);
		// BitmapFactory reports -1 for the width when the bounds cannot be decoded, so an
		// unreadable file shows no thumbnail.
		if (options.outWidth != -1) {
			//这里只获取宽度的倍数,不去管高度的倍数
			int WScale = (int) (options.outWidth / ScreenMetrics.getDipToPx(64f, getActivity()));
			// Images narrower than 64dp give 0 from the integer division, so the value is clamped
			// to 1, meaning no subsampling.
			if (WScale <= 0) {
				WScale = 1;
			}
			options.inSampleSize = WScale;
			options.inJustDecodeBounds = false;
			
			//按缩放比例重新生成bitmap
			Bitmap bitmap = BitmapFactory.decodeFile(filePathString, options);
			
			ImageView imageView = (ImageView) findViewById(R.id.thumb);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				AzkHelper.showErrorLog("bitmap null");
			}
		}
	}
	
	
    /**
     * Runs the POST on a new thread; `finally` shuts the client down and hides the dialog on every
     * path, including status errors, which the response handler raises as `HttpResponseException`.
     */
    @SuppressWarnings("deprecation")
	public void uploadHandler(final File image, final String text) {
    	progressDialog.show();
    	new Thread() {
			@Override
			public void run() {
				DefaultHttpClient mHttpClient = BasicHttpClient.newInstance();  
				try {
	            	BasicHttpClient.setUserAgent(mHttpClient, AzkHelper.sAzkUserAgent);
					AzkApp app = AzkHelper.getApp(getActivity());
					
					HttpPost httppost = new HttpPost(Api.CORRECT_OIL);
					
					// Logged-in users send HTTP Basic credentials as Base64 of
					// "username:password"; the extra header only names token auth and does not
					// carry the token.
					if (app.isLogin()) {
						String sendSign = app.getUsername() + ":" + ((AzkApp)getApplication()).getPassword();
						httppost.setHeader("Authorization", "Basic " 
				        		+ new String(Base64.encode(sendSign.getBytes())));
						if (!TextUtils.isEmpty(app.getToken())) {
							httppost.addHeader("AZK-AUTH-WAY", "TOKEN_AUTH");
						}
					}
					
					MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					Charset utf8Charset = Charset.forName("UTF-8");
					multipartEntity.addPart("text", new StringBody(text, utf8Charset));
					// The form fields are text and station_id as UTF-8 strings, and the image part
					// is added only when a file was passed in.
					multipartEntity.addPart("station_id", new StringBody(station.getId(), utf8Charset));
					
					if (image != null) {
						multipartEntity.addPart("image", new FileBody(image, "image/jpg"));
					}
					
					httppost.setEntity(multipartEntity);
					mHttpClient.execute(httppost, new PhotoUploadResponseHandler());
					
				} catch (HttpResponseException e) {
					AzkHelper.showErrorLog("上传出错HttpResponseException:"+ e.toString());
				} catch (SocketTimeoutException e) {
					// Toasts must be shown on the UI thread, so the timeout message is posted
					// there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AzkHelper.showToast(getActivity(), "上传纠错超时了");
						}
					});
				} catch (IOException e) {
					AzkHelper.showErrorLog("上传出错IOException:" + e.toString());
				} finally {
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
     * Empty text does nothing; a guest can either upload anyway or open Login, which does not
     * upload.
     */
    public void done(View view) {
    	if (editText == null) {
    		editText = (EditText) findViewById(R.id.text);
    	}
    	String text = editText.getText().toString();
    	
    	if (!StringUtils.isEmpty(text)) {
    		AzkApp app = AzkHelper.getApp(this);
    		if (!app.isLogin()) {
    			new AlertDialog.Builder(this)
                .setTitle("注册为正式会员？")
                .setMessage("你目前不是正式会员，成为正式会员可以获得勋章")
                .setPositiveButton("访客上传", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						upload();	
					}
				})
                .setNegativeButton("登陆", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(getActivity(), Login.class);
	            		startActivity(intent);
					}
				}).show();
    		} else {
    			upload();
    		}
    	}
    	
    	
    }
    
    /**
     * Re-encodes the chosen photo as JPEG at quality 80 into one fixed file name, so each upload
     * overwrites the last one; if decoding or writing throws, the text is still sent, only without
     * an image.
     */
    private void upload() {
    	progressDialog.show();
    	uploadFile = new File(Environment.getExternalStorageDirectory(),
				"upload_oilapp.jpg");
    	
    	String text = editText.getText().toString();
    	try {		
    		Bitmap photoNew = BitmapFactory.decodeFile(filePathString, null);
    		OutputStream bosThumb = new FileOutputStream(uploadFile);
    		try {
    			photoNew.compress(Bitmap.CompressFormat.JPEG, 80, bosThumb);
    		} finally {
    			bosThumb.close();
    		}
    		// Frees the full-size bitmap right after the stream is closed, since only the file on
    		// disk is needed.
    		photoNew.recycle();
			
			uploadHandler(uploadFile, text);
			
		} catch (Exception e) {
			uploadHandler(null, text);
			AzkHelper.showErrorLog(e);
		}
    	
    	// Called right after the HTTP thread starts, so the Weibo post never waits on or depends
    	// on the upload result.
    	sendToSina();
    }
    
    
    
    /**
     * Reads and logs the whole response body, then treats any status of 300 or above as failure;
     * for example, a 404 throws and is logged in `uploadHandler`, and only success reaches the
     * UI-thread runnable.
     */
    private class PhotoUploadResponseHandler implements ResponseHandler<Object> {
        @Override
        public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
        	HttpEntity r_entity = null;
            String responseString = null;
            
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            AzkHelper.showLog("statusCode:"+statusCode);
              
            r_entity = response.getEntity();
            
            // Reading the body before the status check means error bodies are logged too, and the
            // entity is consumed on both paths.
            responseString = EntityUtils.toString(r_entity);
            AzkHelper.showLog("responseString:"+ responseString);
            
           
            //300及以上视为失败
            if (statusCode >= 300) {
            	throw new HttpResponseException(statusCode, statusLine.getReasonPhrase());
            }

            // This runs on the HTTP thread, so the toast, the file deletion and `finish` are
            // posted to the UI-thread handler.
            handler.post(new Runnable() {
				
				@Override
				public void run() {
					
					AzkHelper.showToast(getActivity(), "纠错提交成功，感谢你的帮助");
					
					delUploadFile();
					finish();
				}
			});
            // `execute` discards the handler's return value, so null is enough.
            return null;
        }
    }
    
    /**
     * Uses single sign-on through the installed Weibo client, whose result comes back via
     * `onActivityResult`, or else the web authorization dialog.
     */
    private void bindSina() {
		if (isSinaInstalled()) {
			mSsoHandler = new SsoHandler(getActivity(), mWeibo);
	        mSsoHandler.authorize(new AuthDialogListener());
		} else {
			mWeibo.authorize(getActivity(), new AuthDialogListener());
		}
	}
    
  	/**
  	 * 检测是否安装了微博客户端
  	 */
  	private boolean isSinaInstalled() {  
  		// The client counts as installed when some app can handle a VIEW intent for the sinaweibo
  		// scheme.
  		Intent intent = new Intent();
  		intent.setAction(Intent.ACTION_VIEW);
  		intent.addCategory(Intent.CATEGORY_DEFAULT);
  		intent.setData(Uri.parse("sinaweibo://splash"));
  		return AzkHelper.isIntentAvailable(this, intent);
  	}
  	
  	/**
  	 * Builds a token from the access_token and expires_in values in the bundle; only a valid token
  	 * is stored and ticks the box, while failures just show a toast.
  	 */
  	class AuthDialogListener implements WeiboAuthListener {
		@SuppressLint("SimpleDateFormat")
		@Override
		public void onComplete(Bundle values) {
			AzkHelper.showLog("AuthDialogListener onComplete");
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			Oauth2AccessToken accessToken = new Oauth2AccessToken(token, expires_in);
			AzkHelper.showLog("accessToken.isSessionValid(): "+accessToken.isSessionValid());
			if (accessToken.isSessionValid()) {
				// The expiry date is formatted only for the log message.
				String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(
						new java.util.Date(accessToken.getExpiresTime()));
				AzkHelper.showLog("认证成功: \r\nexpires_in: " + expires_in
						+ "\r\n有效期：" + date);
				AccessTokenKeeper.keepAccessToken(getActivity(), accessToken);
				syncCheckBox.setChecked(true);
				Toast.makeText(getActivity(), "已成功绑定新浪微博", Toast.LENGTH_SHORT)
						.show();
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
	
	/**
	 * Passes the service phone number from string resources to `AzkHelper.tel`.
	 */
	public void goTel(View v) {
		AzkHelper.tel(this, getString(R.string.service_phone_number));
	}
	
    
	/**
	 * Hands the progress dialog to `DialogUtils` when the screen is destroyed, even if an upload
	 * thread is still running.
	 */
	protected void onDestroy() {
		super.onDestroy();
		DialogUtils.closeDialog(progressDialog);
	}
	
	/**
	 * Removes the temporary upload JPEG; it is called only after a successful response, and it
	 * logs only when the deletion succeeds.
	 */
	private void delUploadFile() {
		if (uploadFile != null && uploadFile.exists()){
			if (uploadFile.delete()){
				AzkHelper.showLog("删除压缩图片uploadFile");
			}
		}
	}
}
