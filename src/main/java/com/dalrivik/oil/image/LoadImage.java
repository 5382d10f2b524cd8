/*
 * Loads images by URL through a FileCache on disk, either as a file URI string or as a decoded
 * Bitmap. When the cached file is missing, it downloads the image into that file first. An
 * optional pointF gives the size passed to decoding, and a separate helper draws a rounded-corner
 * copy of a bitmap.
 */
package com.dalrivik.oil.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import com.dalrivik.oil.util.AzkHelper;
import com.fedorvlasov.lazylist.FileCache;
import com.fedorvlasov.lazylist.FileUtils;

import java.io.File;

public class LoadImage {

	private FileCache fileCache;
	/**
	 * It is null when the one-argument constructor is used, and then images decode without a size.
	 * Otherwise x and y are cast to int, so 120.7 becomes 120.
	 */
	private PointF pointF ;
	
	public LoadImage(Context mContext,PointF pointF) {
		this.fileCache=new FileCache(mContext);
		this.pointF=pointF;
	}
	
	public LoadImage(Context mContext) {
		this.fileCache=new FileCache(mContext);
	}
	
	public String getFilePath(String imagePath){
		// Stays null when the download or cache lookup fails; otherwise it holds the file URI of
		// the cached image.
		String imageUri=null;
		try {
			File imageFile = fileCache.getFile(imagePath);
			if(imageFile.exists()){
				imageUri=Uri.fromFile(imageFile).toString();
			} else {
				try {
					AzkHelper.showLog("LoadImage从网络抓取图片:"+imagePath);
					FileUtils.getImageFromInternet(imagePath, imageFile);
					imageUri=Uri.fromFile(imageFile).toString();
				} catch (Exception e) {
					AzkHelper.showLog("LoadImage从网络抓取图片失败");
				}
			}
		} catch (Exception e) {
			AzkHelper.showErrorLog(e.getMessage());
		}
		return imageUri;
	}
	
	public Bitmap getBitmap(String imagePath){
		Bitmap bitmap=null;
		AzkHelper.showLog("getBitmap："+ imagePath);
		try {
			File imageFile = fileCache.getFile(imagePath);
			if(imageFile.exists()){
				AzkHelper.showLog("getBitmap从本地读取图片");
				// Both branches read the same cached file; only the size hint differs.
				if(pointF==null){
					bitmap = FileUtils.decodeFile(imageFile);
				}else{
					bitmap = FileUtils.decodeFile(imageFile,(int)pointF.x,(int)pointF.y);
				}
				// 本地文件无法解码时删除并重新下载
				if(bitmap==null)
					imageFile.delete();
				else
					return bitmap;
			}
			
			// This point is reached when no cached file exists, or when the cached one could not
			// be decoded and was deleted. Download and decode then happen once more, and any
			// failure returns null.
			try {
				AzkHelper.showLog("getBitmap从网络抓取图片");
				FileUtils.getImageFromInternet(imagePath, imageFile);
				if(pointF==null){
					bitmap = FileUtils.decodeFile(imageFile);
				}else{
					bitmap = FileUtils.decodeFile(imageFile,(int)pointF.x,(int)pointF.y);
				}
				if(bitmap==null)
					AzkHelper.showLog("LoadImage bitmap null");
			} catch (Exception e) {
				AzkHelper.showErrorLog("LoadImage 获取网络图片失败:" + imagePath);
				bitmap = null;
			}
		
		} catch (Exception e) {
			AzkHelper.showErrorLog("LoadImage getBitmap失败:" + e.getMessage());
			bitmap = null;
		}
		return bitmap;
	}

	public Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
	    // ARGB_8888 gives the output an alpha channel, so the cut corners can be transparent.
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
	            .getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    final int color = 0xff424242;
	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    final RectF rectF = new RectF(rect);

	    paint.setAntiAlias(true);
	    // Starts from fully transparent pixels, so only the rounded shape gets drawn into.
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
	    // This opaque rounded rectangle works only as a mask; its grey color never shows in the
	    // result.
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	    // SRC_IN keeps source pixels only where the mask is opaque. For a 100x100 bitmap with
	    // roundPx 10, each corner is cut on a 10-pixel radius.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);

	    return output;
	}
}
