/*
 * Feeds a Gallery with one ImageView per coupon URL. The constructor builds every view up front
 * and queues one download per URL on a pool of three threads. downloadImage reuses a PNG file
 * cached on external storage, named after the URL's hashCode, or else fetches, decodes and caches
 * the image. Each result is posted through a Handler to the thread that built the adapter, where
 * it is rotated -90 degrees, sized to the given height and stored as the view's tag. onDestroy
 * stops the pool and recycles the shown bitmaps.
 */
package com.zalnolin.pharmkit.bll;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.zalnolin.pharmkit.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CuoponAdapter extends BaseAdapter {
	int mGalleryItemBackground;

	ArrayList<String> coupon_url_List =	new ArrayList<String>();

	ArrayList<ImageView> listOfView = new ArrayList<ImageView>();
	

	int height;
    Context mContext;
    
    /**
     * The cache directory path is resolved once, when the adapter is created.
     */
    File folderToSave = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/vspringBoard/examplepharmacy");  
	
	public CuoponAdapter(Context c, ArrayList<String> url_List, int height)
    {
		
        mContext = c;

        this.coupon_url_List = url_List;

         this.height=height;		 
        
        
        // Views are created eagerly and kept in URL order, so getView can return the prebuilt view
        // at the same index.
        for (int i=0; i<url_List.size();i++){
        	
        	 ImageView view = new ImageView(mContext);            	
        	 view.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.gallery_selector));  
        	
        	listOfView.add(view);
        	
        	
        	fetchImage(url_List.get(i), listOfView.get(i));
        } 
	}

    public int getCount() {
    	return coupon_url_List.size();
    }

    public Object getItem(int position) {
        // The item is just its position.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView instanceof ImageView){
        return null;

        }
        
        ImageView image = listOfView.get(position);

                 return image;
    }
    
    
	
public Bitmap downloadImage(String url){  
		  
		  Bitmap bitmap = null;
		  BufferedInputStream stream = null;
		  HttpURLConnection connection = null;
		  
		  try {
			  
			  // Check the parent directory exists or create it
			   if(!folderToSave.exists()) {
		         folderToSave.mkdir();
		         Log.v("folderToSave created", folderToSave.getAbsolutePath().toString());
			   }
			  
			  //Define filename from url
		      String filename = String.valueOf(url.hashCode());  
		      File file = new File(folderToSave, filename);  
		       
		        // A cache hit decodes the file directly with no network call; the finally block
		        // then finds no stream or connection to close.
		        if (file.exists()) { 
		        	Log.e("EXIST", "file in sc memory"+file.getAbsolutePath());
		         // Load from local storage  
		         return BitmapFactory.decodeFile(file.getAbsolutePath(), null);  
		     } else {  
		    	 
		    	 
		    	  connection = (HttpURLConnection) (new URL(url)).openConnection();  
				  connection.setDoInput(true);
				  connection.setRequestProperty("Connection", "Keep-Alive");
				  connection.connect();
				  
				  file = new File(folderToSave, filename);
				  stream = new BufferedInputStream(connection.getInputStream(), 8192);
				  bitmap = BitmapFactory.decodeStream(stream);
				  // Only cache the response when it could be decoded as an image
				  if (bitmap != null) {
		    	  OutputStream toFile = new FileOutputStream(file);  
		          try {
		              // PNG is lossless, so the quality argument has no effect.
		              bitmap.compress(Bitmap.CompressFormat.PNG, 90, toFile);
		              Log.e("Download", "file was downloaded");

		              toFile.flush();  
		          } finally {
		              toFile.close();
		          }
				  }
				  
				  
		      }  
		     
		  } catch (MalformedURLException e) {
		    Log.e("IMAGE_ERROR", "Url parsing was failed: "+url);  
		  } catch (IOException e) {
		    Log.d("IMAGE_ERROR", url + " does not exists");
		  } catch (OutOfMemoryError e) {
		    Log.w("IMAGE_ERROR", "Out of memory!!!");
		    bitmap = null;
		  } finally {
		    if(stream != null){
		      try {
		        stream.close();
		      } catch (IOException e) {
		          
		      }
		    }
		    if(connection != null){
		      connection.disconnect();
		    }
		  }
		  return bitmap;
		}


/**
 * Field initializers run before the constructor body, so the pool and the Handler exist before the
 * constructor calls fetchImage.
 */
private ExecutorService executorActive = Executors.newScheduledThreadPool(3);
/**
 * The Handler is bound to the looper of the thread that constructs the adapter.
 */
final Handler handler = new Handler();  

public void fetchImage(final String iUrl, final ImageView iView) {  
    if (iUrl == null) return;  
    if (iView == null) return;  
    // A tag holding a bitmap means the image was already loaded, so it is reapplied without
    // downloading again.
    if (iView.getTag() == null)  
    {  
        executorActive.execute(new Runnable() {  
            public void run() {  
                final Bitmap image = downloadImage(iUrl);  
                if (image != null)
                	{ 
                   handler.post(new Runnable() {  
                        public void run() {  	
    
                            	Matrix matrix = new Matrix();
                        		 
                       		 matrix.postRotate(-90);
                       		 // Rotating by -90 degrees swaps the bitmap's width and height.
                       		 Bitmap rotated = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                       		 
                            iView.setImageBitmap(rotated);
                            // The width is scaled to keep the aspect ratio at the fixed height;
                            // for a 400x800 rotated bitmap and height 200, the width is
                            // 400*200/800 = 100.
                            iView.setLayoutParams(new Gallery.LayoutParams(rotated.getWidth()*height/rotated.getHeight(), height));
                            iView.setTag(rotated);  
                        }  
                    });  
                }  
            }  
        });  
    } else {  
        iView.setImageBitmap((Bitmap)iView.getTag());  
    }  
}

  

  public void onDestroy(){
   // shutdownNow drops queued downloads and interrupts running ones.
   executorActive.shutdownNow();
   coupon_url_List.clear();
   for (int i =0; i<listOfView.size();i++){
   Drawable currentD = listOfView.get(i).getDrawable();
   // Only BitmapDrawable bitmaps are recycled, and a recycled bitmap cannot be drawn again, so
   // these views must not be shown after this call.
   if (currentD instanceof BitmapDrawable) {
       ((BitmapDrawable)currentD).getBitmap().recycle();
   }
   }
   listOfView.clear();

  }
  

}
