package com.dalbefen.nxplayer.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ImageView;

import com.dalbefen.nxplayer.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.File;

public class PicassoHandler {	
	/**
	 * Application context, used as the default request tag and for preferences and resources.
	 */
	private Context mContext;
	private Picasso mPicassoInstance;
	/**
	 * Kept so the load methods can build URIs with the scheme names this handler recognises.
	 */
	private PicassoRequestHandler mRequestHandler;
	
	/**
	 * Created by the first newInstance call and returned by every later one.
	 */
	private static PicassoHandler mPicassoHandler;
	
	private PicassoHandler(Context context){
		this.mContext = context.getApplicationContext();
		this.mRequestHandler = new PicassoRequestHandler();
		this.mPicassoInstance = new Picasso.Builder(mContext.getApplicationContext())
				.addRequestHandler(mRequestHandler)
				.build();
		
		try{
			// As Picasso's global singleton, this instance with the custom handler is also what
			// Picasso.get() returns elsewhere; if a singleton already exists, that one is used
			// instead.
			Picasso.setSingletonInstance(mPicassoInstance);
		}catch(IllegalStateException ex){			
			//A singleton instance is already set, use it
			mPicassoInstance = Picasso.get();
		}
	}
	
	/**
	 * Only the first call uses its context argument; later calls return the existing handler
	 * unchanged.
	 */
	public static PicassoHandler newInstance(Context applicationContext){
		if(mPicassoHandler == null){
			mPicassoHandler = new PicassoHandler(applicationContext);
		}
		
		return mPicassoHandler;		
	}
	
	//Deal with scale type of the image to be loaded
	public enum ScaleType{
		/**
		 * AUTO crops images to fill the view like CENTER_CROP, but bundled placeholders and failed
		 * audio art are shown with FIT_CENTER.
		 */
		AUTO,
		CENTER_CROP,
		FIT_CENTER;
	}
	
	/**
	 * Unlike loadTo, loads every valid file as a plain image regardless of media type, and every
	 * stream URI directly; null or any other URI leaves the view unchanged. A placeholder of 0
	 * selects the default drawable.
	 */
	public void LoadThumbnailTo(Uri uri, ImageView imageview, 
			int placeholder, ScaleType scaleType, Object tag){
		if(uri == null){
			return;
		}
				
		//If mediaUri is a file
		final String mediaPath = FileUtils.getFileName(uri);
		final File fileMedia = new File(mediaPath);			
		if(FileUtils.isValidFile(fileMedia)){					
			switch(scaleType){
				case CENTER_CROP:
				case AUTO:{
					imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
					// fit() waits until the view has been measured and scales to its size;
					// centerCrop fills the view and trims the overflow.
					mPicassoInstance.load("file://"+FileUtils.getFileName(uri))
						.fit()
						.centerCrop()							
						.placeholder((placeholder == 0)?R.drawable.placeholder:placeholder)
						.tag((tag == null)?mContext:tag)
						.into(imageview);
					break;
				}						
				case FIT_CENTER:{
					imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
					// centerInside keeps the whole image visible inside the view.
					mPicassoInstance.load("file://"+FileUtils.getFileName(uri))
						.fit()
						.centerInside()							
						.placeholder((placeholder == 0)?R.drawable.placeholder:placeholder)
						.tag((tag == null)?mContext:tag)
						.into(imageview);
					break;
				}
			}				
		}else if(FileUtils.isStream(uri)){
			switch(scaleType){
				case CENTER_CROP:
				case AUTO:{
					imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
					mPicassoInstance.load(uri)
						.fit()
						.centerCrop()							
						.placeholder((placeholder == 0)?R.drawable.placeholder:placeholder)
						.tag((tag == null)?mContext:tag)
						.into(imageview);
					break;
				}						
				case FIT_CENTER:{
					imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
					mPicassoInstance.load(uri)
						.fit()
						.centerInside()							
						.placeholder((placeholder == 0)?R.drawable.placeholder:placeholder)
						.tag((tag == null)?mContext:tag)
						.into(imageview);
					break;
				}
			}			
		}
	}
	
	/**
	 * A null tag cancels the requests that were started with a null tag, since those were tagged
	 * with the application context.
	 */
	public void cancel(Object tag){
		mPicassoInstance.cancelTag((tag == null)?mContext:tag);
	}
	
	/**
	 * Valid files and streams are handled by media type, and data: URIs by the image scheme; null
	 * or any other URI leaves the view unchanged. A placeholder of 0 picks a default drawable that
	 * depends on the media type.
	 */
	public void loadTo(Uri mediaUri, final ImageView imageview, int placeholder, 
			final ScaleType scaleType, Object tag){

		if(mediaUri == null){
			return;
		}
		
		//If mediaUri is a file
		final String mediaPath = FileUtils.getFileName(mediaUri);
		final File fileMedia = new File(mediaPath);			
				
		if(FileUtils.isValidFile(fileMedia)){
			MediaType media = FileUtils.getMediaType(mediaPath);
						
			// A GIF is treated as an image whatever media type its path gives, so it takes the
			// plain image path.
			if(FileUtils.isGif(mediaUri)){
				media = MediaType.IMAGE;
			}
			
			switch (media) {
			case IMAGE:{				
				switch(scaleType){
					case CENTER_CROP:
					case AUTO:{
						imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
						mPicassoInstance.load("file://"+FileUtils.getFileName(mediaUri))
							.fit()
							.centerCrop()							
							.placeholder((placeholder == 0)?R.drawable.placeholder:placeholder)
							.tag((tag == null)?mContext:tag)
							.into(imageview);
						break;
					}						
					case FIT_CENTER:{
						imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
						mPicassoInstance.load("file://"+FileUtils.getFileName(mediaUri))
							.fit()
							.centerInside()							
							.placeholder((placeholder == 0)?R.drawable.placeholder:placeholder)
							.tag((tag == null)?mContext:tag)
							.into(imageview);
						break;
					}
				}
				
				
				break;
			}
			case AUDIO:{					
				//If there is an embedded image, it will be put in the cover
				//If not, a default image is applied
				mPicassoInstance.load(mRequestHandler.SCHEME_AUDIO + ":" + mediaUri.getPath())
				.placeholder((placeholder == 0)?R.drawable.placeholderaudio:placeholder)
				.tag((tag == null)?mContext:tag)
				.into(imageview, new Callback(){
					@Override
					public void onSuccess() {
						switch(scaleType){
							case CENTER_CROP:
							case AUTO:{
								imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);			
								break;
							}						
							case FIT_CENTER:{
								imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
								break;				
							}
						}
					}

					@Override
					public void onError(Exception e) {
						switch(scaleType){
							case FIT_CENTER:
							case AUTO:{
								imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);			
								break;
							}						
							case CENTER_CROP:{
								imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
								break;				
							}
						}
					}						
				});				
				break;
			}
			case VIDEO:{
				switch(scaleType){
					case CENTER_CROP:
					case AUTO:{
						imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
						// The video request goes through the custom handler, which takes a frame
						// from the file at the URI's path.
						mPicassoInstance.load(mRequestHandler.SCHEME_VIDEO + ":" + mediaUri.getPath())
						.fit()
						.centerCrop()							
						.placeholder((placeholder == 0)?R.drawable.placeholder:placeholder)
						.tag((tag == null)?mContext:tag)
						.into(imageview);
						break;
					}						
					case FIT_CENTER:{
						imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
						mPicassoInstance.load(mRequestHandler.SCHEME_VIDEO + ":" + mediaUri.getPath())
						.fit()
						.centerInside()							
						.placeholder((placeholder == 0)?R.drawable.placeholder:placeholder)
						.tag((tag == null)?mContext:tag)
						.into(imageview);
						break;				
					}
				}
				
				break;
			}
			// Files that are not images, audio or video get a drawable only when they are
			// playlists; otherwise the view is left unchanged.
			default:{
				//Playlist file
				if(FileUtils.isValidPlaylist(mediaUri)){
					switch(scaleType){
						case FIT_CENTER:
						case AUTO:{
							imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
							imageview.setImageResource((placeholder == 0)?R.drawable.placeholderplaylist:placeholder);			
							break;
						}						
						case CENTER_CROP:{
							imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
							imageview.setImageResource((placeholder == 0)?R.drawable.placeholderplaylist:placeholder);			
							break;				
						}
					}
				}				
				break;
			}			
			}		
		}else if(FileUtils.isStream(mediaUri)){			
			// For a stream the media type is guessed from the same path string as for files.
			MediaType media = FileUtils.getMediaType(mediaPath);
			
			if(FileUtils.isGif(mediaUri)){
				media = MediaType.IMAGE;
			}
			
			switch (media) {
			case IMAGE:{				
				switch(scaleType){
					case CENTER_CROP:
					case AUTO:{
						imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
						mPicassoInstance.load(mediaUri)
							.fit()
							.centerCrop()							
							.placeholder((placeholder == 0)?R.drawable.placeholder:placeholder)
							.tag((tag == null)?mContext:tag)
							.into(imageview);
						break;
					}						
					case FIT_CENTER:{
						imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
						mPicassoInstance.load(mediaUri)
							.fit()
							.centerInside()							
							.placeholder((placeholder == 0)?R.drawable.placeholder:placeholder)
							.tag((tag == null)?mContext:tag)
							.into(imageview);
						break;
					}
				}
				break;
			}
			case AUDIO:{					
				//A default image is applied for audio streams
				switch(scaleType){
					case FIT_CENTER:
					case AUTO:{
						imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
						imageview.setImageResource((placeholder == 0)?R.drawable.placeholderaudio:placeholder);
						break;
					}						
					case CENTER_CROP:{
						imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);				
						imageview.setImageResource((placeholder == 0)?R.drawable.placeholderaudio:placeholder);
						break;				
					}
				}
				
				break;
			}
			// Any other stream, video included, gets the streaming drawable.
			default:{		
				switch(scaleType){
					case FIT_CENTER:
					case AUTO:{
						imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
						imageview.setImageResource((placeholder == 0)?R.drawable.placeholderstreaming:placeholder);
						break;
					}						
					case CENTER_CROP:{
						imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);						
						imageview.setImageResource((placeholder == 0)?R.drawable.placeholderstreaming:placeholder);
						break;				
					}
				}			
				break;
			}
			}		
		}else if(mediaUri.toString().startsWith("data:")){
			// data:image/jpeg;base64,....
			switch(scaleType){
				case CENTER_CROP:
				case AUTO:{
					imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
					// The whole data URI is prefixed, e.g. "image:data:image/png;base64,AAAA", so
					// Picasso routes it to the custom handler by the "image" scheme; the streaming
					// drawable is the placeholder here.
					mPicassoInstance.load(mRequestHandler.SCHEME_IMAGE + ":" + mediaUri.toString())
						.fit().centerCrop()
						.placeholder((placeholder == 0)?R.drawable.placeholderstreaming:placeholder)
						.tag((tag == null)?mContext:tag)
						.into(imageview);
					break;
				}
				case FIT_CENTER:{
					imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
					mPicassoInstance.load(mRequestHandler.SCHEME_IMAGE + ":" + mediaUri.toString())
						.fit().centerInside()						
						.placeholder((placeholder == 0)?R.drawable.placeholderstreaming:placeholder)
						.tag((tag == null)?mContext:tag)
						.into(imageview);
					break;				
				}
			}
		}
	}
	
   public void loadTo(Uri mediaUri, ImageView imageview, Object tag){
	   // Uses the default placeholder for the media type (0) and AUTO scaling.
	   loadTo(mediaUri, imageview,0, ScaleType.AUTO, tag);
   }
   
   /**
    * Blocks on Picasso's get(), so it has to run off the main thread. Files return the loaded
    * image, video frame or cover art, and other file types return null. Streams return a bundled
    * drawable matching the media type. Any URI that is neither a file nor a stream returns null.
    * Any exception returns errorPlaceHolder decoded as a bitmap.
    */
   public Bitmap loadToAndGet(Uri mediaUri, String tag){
	  //Returned if loading fails
	  int errorPlaceHolder = R.drawable.placeholder;
	  //Returned for streams
	  int placeHolder = R.drawable.placeholderaudio;
    	
	  try{
		//If mediaUri is a file
		final String mediaPath = FileUtils.getFileName(mediaUri);
		final File fileMedia = new File(mediaPath);
	  
      if(FileUtils.isValidFile(fileMedia)){
    	 MediaType media = FileUtils.getMediaType(mediaPath);
    	 
    	 if(FileUtils.isGif(mediaUri)){
			  media = MediaType.IMAGE;
		 }
    	  					
    	 switch (media) {
    	 case VIDEO:{
    		 return mPicassoInstance.load(mRequestHandler.SCHEME_VIDEO + ":" + mediaUri.getPath())
				   .tag((tag == null)?mContext:tag)
				   .get();    		 
    	 }    	 
         case IMAGE:{
			 return mPicassoInstance.load("file://"+FileUtils.getFileName(mediaUri))
					   .tag((tag == null)?mContext:tag)
					   .get();
         }
         case AUDIO:{
        	 // Set before the load, so a failing audio file falls back to the audio drawable
        	 // rather than the generic one.
        	 errorPlaceHolder = R.drawable.placeholderaudio;
        	 return mPicassoInstance.load(mRequestHandler.SCHEME_AUDIO + ":" + mediaUri.getPath())
					   .tag((tag == null)?mContext:tag)
					   .get();
         }
         default:{
        	 return null;
         }
    	 }
	    
		}else if(FileUtils.isStream(mediaUri)){
			MediaType media = FileUtils.getMediaType(mediaPath);
			
			if(FileUtils.isGif(mediaUri)){
				media = MediaType.IMAGE;
			}
			
			switch (media) {	
			case IMAGE:	
				mPicassoInstance.load(mediaUri)
				   .placeholder(R.drawable.placeholder)
				   .tag((tag == null)?mContext:tag)
				   .get();
				placeHolder = R.drawable.placeholder;
				break;
			case AUDIO:
				// Audio streams keep the audio drawable set above.
				break;
			default:
				placeHolder = R.drawable.placeholderstreaming;
				break;
			}
		}else{
			if(mediaUri.toString().startsWith("data:")){
				mPicassoInstance.load(mRequestHandler.SCHEME_IMAGE + ":" + mediaUri.toString())
				.placeholder(R.drawable.placeholder)
				.tag((tag == null)?mContext:tag)
				.get();
			}
			return null;
		}
	  }catch(Exception ex){
		  // Covers failures in any branch above, including a failed get() or an exception in the
		  // path checks.
		  return BitmapFactory.decodeResource(mContext.getResources(), errorPlaceHolder);
	  }
	  
	  try{
		  // Reached only from the stream branch.
		  return BitmapFactory.decodeResource(mContext.getResources(), placeHolder);
	  }catch(Exception ex){
		  //Try once more
		  return BitmapFactory.decodeResource(mContext.getResources(), placeHolder);
	  }
   }
   
   
   /**
    * Picasso routes to this handler every request whose URI scheme is one of the three names
    * below, and load builds the bitmap on Picasso's worker thread.
    */
   private class PicassoRequestHandler extends RequestHandler{
	    private String SCHEME_AUDIO = "audio";
		private String SCHEME_VIDEO = "video";
		private String SCHEME_IMAGE = "image";
		
   		@Override
		public boolean canHandleRequest(Request request) {
			String scheme = request.uri.getScheme();
		    return (SCHEME_VIDEO.equals(scheme) || SCHEME_AUDIO.equals(scheme) || SCHEME_IMAGE.equals(scheme));
		}

		@Override
		public Result load(Request request, int networkPolicy) {
			//Check if there is thumbnail in cache
			Bitmap bitmap = null;
			
			//Check if the thumbnail caching function is enabled
			final boolean enableThumbnailCache = PreferencesHandler.getBoolean(mContext, mContext.getString(R.string.pref_key_general_enablethumbnailcache), true);
            // The cache is keyed by the request URI's path, which for audio and video is the media
            // file's path; with the preference off (default on) the cache is neither read nor
            // written.
            if(enableThumbnailCache && (ThumbnailCacheUtils.Factory.isThumbnailExistent(mContext, request.uri.getPath()))){
            	bitmap = ThumbnailCacheUtils.Factory.getThumbnailFromCache(mContext, request.uri.getPath());
            }else{
    		    String scheme = request.uri.getScheme();
                
		        if (SCHEME_AUDIO.equals(scheme)) {
		        	MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	            	
	            	try {
	            		// An unreadable or unsupported file throws here, and the catch leaves the
	            		// bitmap null.
	            		retriever.setDataSource(request.uri.getPath());				
	            		
	            		// Load thumbnail of a specific media item
	                	byte[] rawArt;
	            		// getEmbeddedPicture returns null when the file carries no cover art.
	            		rawArt = retriever.getEmbeddedPicture();                				            	
	            		
	                	//Obtain thumbnail from byte,
	                	bitmap = ThumbnailHelper.Factory.getThumbnailFromBytes(rawArt);                				            	

					} catch (Exception e) {
						//No thumbnail available, bitmap stays null
					} finally {
						try {
							// Released in finally so the retriever's native resources are freed
							// whether or not reading succeeded.
							retriever.release();
						} catch (Exception e) {
							//Nothing more to release
						}
					}
	                
	           } else if (SCHEME_VIDEO.equals(scheme)) {
	        	   // createVideoThumbnail returns null when no frame can be taken from the file.
	        	   bitmap = ThumbnailUtils.createVideoThumbnail(request.uri.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);             
	        	    
	           } else if (SCHEME_IMAGE.equals(scheme)) {
	        	   // if uri is like "data:image/jpeg;base64," format
	        	   try{
	        		   String UriStr = request.uri.toString();
	        		   // Only text after the first comma is decoded: "data:image/png;base64,AAAA"
	        		   // gives "AAAA"; with no comma, indexOf gives -1 and the whole string goes
	        		   // to the decoder.
	        		   int index = UriStr.indexOf(",");
	        		   String encodedImage = UriStr.substring(index + 1);
	        		   // Base64.decode throws IllegalArgumentException on malformed input, which
	        		   // the catch below absorbs.
	        		   byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
	        		   bitmap = ThumbnailHelper.Factory.getThumbnailFromBytes(decodedString);
	               }catch(Exception ex){
	            	   //Invalid data, bitmap stays null
	               }
	           }		
		       
		       //Save bitmap in cache if necessary
		        if(bitmap != null){
		        	// The preference is read again here, so turning it off while the bitmap is
		        	// built skips the save.
		        	if(PreferencesHandler.getBoolean(mContext, mContext.getString(R.string.pref_key_general_enablethumbnailcache), true)){
		        		ThumbnailCacheUtils.Factory.saveThumbnailIfPossible(mContext, request.uri.getPath(), bitmap);
		        	}
		        }
            }
                        
			// Reported as a disk load whichever source produced the bitmap.
			return new Result(bitmap, Picasso.LoadedFrom.DISK);
        }      
    }
}
