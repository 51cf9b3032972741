/*
 * Shows the details of one content item (MetaDados) and drives its offline download, part by part.
 * showDetails lays out an item not yet stored; its download button writes a pending-download JSON
 * listing one html part and one part per image, then starts the html part. showContent lays out a
 * stored item, offers open and delete, and rebuilds play/pause rows from any pending JSON.
 * startDownloadItem toggles a row: it either starts a DownloadTask on its own thread or stops the
 * one kept in activeDownloads under that row's tag. Tasks report back through mDownloadReceiver by
 * result code, which updates rows, resets them and drops finished entries; activeDownloads,
 * currentData and the wake lock are the state all of these share.
 */
package br.com.ixdaro.target.app.android.view.fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixdaro.target.app.android.R;
import br.com.ixdaro.target.app.android.auth.DeleteFilesTask;
import br.com.ixdaro.target.app.android.auth.ImagesInfoTask;
import br.com.ixdaro.target.app.android.auth.LoginTask;
import br.com.ixdaro.target.app.android.model.StatusFlags;
import br.com.ixdaro.target.app.android.model.HttpMethod;
import br.com.ixdaro.target.app.android.model.MetaDados;
import br.com.ixdaro.target.app.android.model.MetaDadosEntries;
import br.com.ixdaro.target.app.android.model.PendingComponent;
import br.com.ixdaro.target.app.android.services.DownloadTask;
import br.com.ixdaro.target.app.android.services.UnzipService;
import br.com.ixdaro.target.app.android.storage.AppConstants;
import br.com.ixdaro.target.app.android.storage.DetailsNavigator;
import br.com.ixdaro.target.app.android.storage.DeviceUtil;
import br.com.ixdaro.target.app.android.storage.DialogUtil;
import br.com.ixdaro.target.app.android.storage.FileUtil;
import br.com.ixdaro.target.app.android.storage.OfflineStorage;
import br.com.ixdaro.target.app.android.view.BrowserActivity;
import br.com.ixdaro.target.app.android.view.LoginActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DetailsFragment extends Fragment {
	
	/**
	 * Item whose details the view currently shows. updateProgress ignores every report whose uuid
	 * differs from it. showDetails sets it to null and only showContent assigns it, as its last
	 * step, so while a not-yet-stored item is on screen no progress report reaches the views.
	 */
	MetaDados currentData = null;
	/**
	 * Inflated layout stored by onCreateView; every findViewById in this class goes through it, so
	 * all the public view methods must run after onCreateView.
	 */
	public View rootView;
	
	/**
	 * Created in onCreateView. It is acquired when a download starts and in onResume while
	 * downloads are active, and released when the last download leaves activeDownloads and on
	 * every onPause.
	 */
	private PowerManager.WakeLock wakeLock;
	
	private File tempDownloadDir = new File(AppConstants.pathAppRoot + AppConstants.pathTempDownloadJson);
	
	/**
	 * Shared by all instances because it is static. The download button proceeds only while it is
	 * true, and showDetails sets it back to false each time it lays out an item.
	 */
	public static boolean packagesReady = false;
	
	/**
	 * Static state read when image components are built in showDetails: when both partial and
	 * loaded are set, each image component receives uuidDifference instead of null.
	 */
	public static StatusFlags downloadState;
	
	/**
	 * The Handler is created on the thread that constructs the fragment, so onReceiveResult runs
	 * on that thread's looper; that is what lets every branch below change views directly without
	 * runOnUiThread.
	 */
	public ResultReceiver mDownloadReceiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, final Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            // File size / download progress
            if(resultCode == 8345){
            	
            	// Keys every branch reads the same way: typeDownload picks the html row or an
            	// image row, and rowTagId is the part's temp file name, which is both the image
            	// row's view tag and the key in activeDownloads.
            	final String typeDownload = resultData.getString("typeDownload");
				final String rowTagId = resultData.getString("rowTagId");
				final long size = resultData.getLong("size");
				final long bytesWritten = resultData.getLong("bytesWritten");
				final MetaDados metaDados = resultData.getParcelable("metaDado");
            	
				// Before the views change, the pending JSON found for this item gets progress 100
				// for the part, so a later showContent labels the row to start decompression
				// rather than to download again. A failure there is only logged and the view
				// update still runs.
				if(bytesWritten == -1){//zipFile  ready for unzip
					try{
						OfflineStorage.updateProgress(rowTagId, 100, DetailsNavigator.findDownloadFile(DetailsNavigator.getDownloadDirectory(),metaDados));
					}catch(Exception e){
						Logger.getLogger(DetailsFragment.class.getName()).log(Level.SEVERE, null, e);
					}
					updateProgress(metaDados.getOfflineUuid(),typeDownload, 100,"Na fila de descompactação", rowTagId);
				}else{
					String speed = resultData.getString("speed");
					// The division is done on longs and truncates before the casts, e.g. 3,145,728
					// of 12,582,912 bytes gives 314,572,800 / 12,582,912 = 25 percent.
					int progress = (int) (double) ((bytesWritten * 100) / size);
					String status = "Baixando: " +speed+ " - " + progress + "%";
					updateProgress(metaDados.getOfflineUuid(),typeDownload, progress, status, rowTagId);
				}
            }else
            
            // Unzip progress
            if (resultCode == 8344) {
        
            	// Reports from the decompression step, carrying the same typeDownload, rowTagId
            	// and metaDado keys as the download reports.
            	int progress = resultData.getInt("progress");
            	
				String typeDownload = resultData.getString("typeDownload");
				final String rowTagId = resultData.getString("rowTagId");
				final MetaDados metaDados = resultData.getParcelable("metaDado");
            	
            	if(progress == 100){
            		
            		// copyTempFiles reads and rewrites JSON files on disk, so it runs on its own
            		// thread; the UI changes below do not wait for it.
            		new Thread(new Runnable(){
    	                public void run(){
    	                	try {
								copyTempFiles(metaDados, rowTagId);
							} catch (Exception e) {
								Logger.getLogger(DetailsFragment.class.getName()).log(Level.SEVERE, null, e);
							}
    	                }
    	            }).start();
        			
        			String status = AppConstants.statusCompleted;
        			
        			// When the html part finishes for the item on screen, its play/pause row is
        			// hidden because that part has nothing left to download or unpack.
        			if(typeDownload.equals(AppConstants.typeHtml))
    				{
    					if(currentData != null && currentData.getOfflineUuid().equals(metaDados.getOfflineUuid()))
    					{
    						TableRow playPauseRow = (TableRow) rootView.findViewById(R.id.play_pause_row);
    						playPauseRow.setVisibility(View.GONE);
    					}
    				}
            		
            		// With statusCompleted, updateProgress removes an image row from the table;
            		// removeDownload then drops the task and releases the wake lock if it was the
            		// last one.
            		updateProgress(metaDados.getOfflineUuid(),typeDownload, progress, status, rowTagId);
            		removeDownload(rowTagId);
            		
            	} else {
            		String status = "Descompactando: " +progress+ "%";
            		updateProgress(metaDados.getOfflineUuid(),typeDownload, progress, status, rowTagId);
            	}


            }else // downloadFailed
            
            if(resultCode == 1000){
            	
				// Download failure: the user is told the download was paused, and the row is left
				// resumable instead of reset to zero.
				DialogUtil.showMessageDialog(getActivity(), AppConstants.titleError,
						"Seu download foi pausado por problemas com a internet. Verifique-a e tente novamente.");
				
            	String typeDownload = resultData.getString("typeDownload");
				String rowTagId = resultData.getString("rowTagId");
				final long bytesWritten = resultData.getLong("bytesWritten");
				
				//If some data have been downloaded  
				if(bytesWritten != 0){
					
					String jsonTempPath = resultData.getString("jsonTempPath");
					File jsonTempFile = new File(jsonTempPath);
					
					//update the Nth Image info on the pendingcomponent json file
					//to resume the download after die
					long size = resultData.getLong("size");
					// Same truncated percentage as above, e.g. 5,000,000 of 20,000,000 bytes
					// stores 25 under rowTagId in the JSON at jsonTempPath, which showDownloadList
					// later shows as the bar's starting value.
					int procent = (int) (double)((bytesWritten * 100) / size);
					try {
						OfflineStorage.updateProgress(rowTagId, procent, jsonTempFile);
					} catch (Exception e) {
						Logger.getLogger(DetailsFragment.class.getName()).log(Level.SEVERE, null, e);
					}
				}
				
				// The task is dropped first; scheduleRowReset then shows the paused state about
				// 300 ms later from another thread, so it lands after progress updates already
				// queued.
				removeDownload(rowTagId);
				scheduleRowReset(false, typeDownload, rowTagId);	
            }else
            
            // Unzip failed
            if(resultCode == 2000){
            	
            	// Decompression failure: the zip at filePath is deleted and the part's stored
            	// progress goes back to 0, so the next click downloads it from the start.
            	final String resultZipFilePath = resultData.getString("filePath");
            	final String jsonTempPath = resultData.getString("jsonTempPath");
            	String typeDownload = resultData.getString("typeDownload");
				final String rowTagId = resultData.getString("rowTagId");
				final MetaDados metaDados = resultData.getParcelable("metaDado");
        		
				DialogUtil.showMessageDialog(getActivity(), AppConstants.titleError, "Erro na descompactação");
				
				new Thread(new Runnable(){
	                public void run(){
          				
      					// Deleting the zip and rewriting the JSON are file I/O, so both run on a
      					// separate thread.
      					FileUtil.deleteRecursive(new File(resultZipFilePath));
      					File tempJsonPending = new File(jsonTempPath);
                		
                		try {
							OfflineStorage.updateProgress(rowTagId, 0, tempJsonPending);
						} catch (Exception e) {
							Logger.getLogger(DetailsFragment.class.getName()).log(Level.SEVERE, null, e);
						}
          			}
	            }).start();
				// on the UI thread, as every other change of activeDownloads and the wake lock
				removeDownload(rowTagId);
				
				// The row shows 0 percent with an error text; the map entry has already been
				// removed, so a click on the row starts a fresh task.
				updateProgress(metaDados.getOfflineUuid(),typeDownload, 0, "Erro. Tente novamente", rowTagId);
            }else
            
            // Download interrupted
            if(resultCode == 3000){
            	
				String typeDownload = resultData.getString("typeDownload");
				String rowTagId = resultData.getString("rowTagId");
				
				// Interruption resets the row with unzipCancelled true: a full bar and a label
				// offering decompression instead of a new download. This branch leaves
				// activeDownloads and the wake lock unchanged.
				scheduleRowReset(true, typeDownload, rowTagId);
				
            }else
            
            // Error message from the download
            if(resultCode == 9999){
            	
            	// Error reported by the download itself: the row is reset to the paused state, the
            	// task is dropped and the bundle's reason text is shown as is.
            	String typeDownload = resultData.getString("typeDownload");
				String rowTagId = resultData.getString("rowTagId");
				
				scheduleRowReset(false, typeDownload, rowTagId);
            	
				removeDownload(rowTagId);
				
				String msg = resultData.getString("reason");
				DialogUtil.showMessageDialog(getActivity(), AppConstants.titleError, msg);
				
            }
        }
    };
	
	/**
	 * Raw map from row tag (temp file name) to its running DownloadTask. It is changed only from
	 * the UI thread in the shown code, its emptiness decides whether the wake lock is held, and it
	 * is also handed to DeleteFilesTask by the delete button.
	 */
	Map activeDownloads = new HashMap();
	
	/**
	 * A tag not in the map leaves the map as it was, but if the map is then empty the wake lock is
	 * still released, so every path that ends a download can call this without checking first.
	 */
	public final void removeDownload(String rowTagId){
		
		if(activeDownloads != null){
			
			activeDownloads.remove(rowTagId);
			
			if(activeDownloads.size() == 0){
				DeviceUtil.releaseWakeLock(wakeLock);
			}
		}
	}
	
	/**
	 * The wake lock is built here, so onResume and onPause rely on this having run. The hide
	 * button returns through DetailsNavigator, and the inflater is kept for building image rows
	 * later.
	 */
	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, 
    		final Bundle savedInstanceState) {

        // This local shadows the field until it is assigned to this.rootView below.
        View rootView = inflater.inflate(R.layout.fragment_details,
                container, false);
        
        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // A screen-dim lock keeps the device awake, with the screen dimmed, while downloads run.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, AppConstants.tagMainViewActivity);
        
        ImageButton btn = (ImageButton) rootView.findViewById(R.id.btn_hide);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	DetailsNavigator.goBack(getFragmentManager());
            }
        });
        
        this.rootView = rootView;
        this.inflater = inflater;
        
        return rootView;
    }           
	
	/**
	 * Returns every shared view to a neutral state: buttons hidden, size text empty, image table
	 * emptied, html bar at 0, play icon and download label, loading spinner hidden. Callers then
	 * make visible only what applies; showDetails always calls it first.
	 */
	public final void resetDetailViews(){
		
		Button downloadBtn = (Button) rootView.findViewById(R.id.btn_download);
	    downloadBtn.setVisibility(View.GONE);
	    
	    ImageButton abrirBtn =  (ImageButton) rootView.findViewById(R.id.btn_abrir_small);
	    abrirBtn.setVisibility(View.GONE);
	    
	    ImageButton deleteBtn =  (ImageButton) rootView.findViewById(R.id.btn_delete);
	    deleteBtn.setVisibility(View.GONE);
	    
	    TextView tamanhoContent = (TextView) rootView.findViewById(R.id.tamanhoContent);
	    tamanhoContent.setText("");
	    
	    TextView tempImages  = (TextView) rootView.findViewById(R.id.title_imagens);
		tempImages.setVisibility(View.GONE);
		
		TableLayout imagesTable = (TableLayout) rootView.findViewById(R.id.images_info);
		imagesTable.removeAllViews();
        
        ProgressBar htmlProgress = (ProgressBar) rootView.findViewById(R.id.html_progress);
		htmlProgress.setProgress(0);
		
		ImageView play_pause_img = (ImageView) rootView.findViewById(R.id.play_pause_img);
		play_pause_img.setImageResource(R.drawable.btn_play);
		
		TextView play_pause_txt = (TextView) rootView.findViewById(R.id.play_pause_txt);
		play_pause_txt.setText("Baixar Arquivo");
		
		ProgressBar loadingPropres = (ProgressBar) rootView.findViewById(R.id.progress_load_images_info);
		loadingPropres.setVisibility(View.GONE);
	}
	
	/**
	 * Hides the activity-level loading bar and cancels the ImagesInfoTask started by loadImages;
	 * if loadImages never ran, only the bar is hidden.
	 */
	public final void cancelImageLoad(){
		
		ProgressBar loadingBar = (ProgressBar) getActivity().findViewById(R.id.progressBarPres);
		loadingBar.setVisibility(View.GONE);
		if(imageTask != null)
			imageTask.cancel(true);
	}
	
	ImagesInfoTask imageTask;
	
	/**
	 * Static, so it can run on a background thread without touching views. It scans the folder app
	 * root plus the logged-in user's institution uuid for files whose path contains "tempDownload"
	 * and whose content matches the item's uuid and institution, and removes the rowTagId
	 * component from each match. A missing folder means nothing is done.
	 */
	public static void copyTempFiles(MetaDados metaDados, String rowTagId) throws IOException
	{		
		File dirRoot = new File(AppConstants.pathAppRoot //rootFolder
		    		+File.separator+LoginActivity.targetAppLogin.getUuidInstituicao());//userFolder

		    if(dirRoot.exists()){
		    	
		    	File files[] = dirRoot.listFiles();

		        for(int iCont = 0; iCont < files.length; iCont++){
		        	
		        	if(files[iCont].getPath().contains("tempDownload")){
		        		
		        		if(OfflineStorage.matchesDownloadFile
		            			(metaDados.getOfflineUuid(),metaDados.getUuidInstituicao(), files[iCont]))
		            	{		        		
		            		OfflineStorage.removePendingComponent(rowTagId, files[iCont]);
		            	}        		
		        	}              
		        }
		    }    
	}
	
	/**
	 * Waits 300 ms on a new thread, then posts the view change to the UI thread. With
	 * unzipCancelled true an image row shows a full bar, empty status and a decompression label;
	 * with false it shows a paused status and a download label. The html row always gets the
	 * paused text, and both kinds get the play icon.
	 */
	final void scheduleRowReset(final boolean unzipCancelled, final String typeDownload, final String rowTagId){
		
		new Thread(new Runnable(){  
            public void run(){
            	try {
					Thread.sleep(300);
					
					if(typeDownload.equals(AppConstants.typeImages)){
						getActivity().runOnUiThread(new Runnable(){
			                public void run(){
			                	
			                	TableLayout imagesTable = (TableLayout) rootView.findViewById(R.id.images_info);
		            			// The tag is the part's file name set on each row in
		            			// showDownloadList; a row already removed, for example by
		            			// completion, returns null and is skipped.
		            			TableRow row = (TableRow) imagesTable.findViewWithTag(rowTagId);
		            			
		            			if(row != null){
		            				
		    	            		ImageView play_pause_img = 
		    	            				(ImageView) row.findViewById(R.id.play_pause_img_images);
		    	            		
		    	            		play_pause_img.setImageResource(R.drawable.btn_play);
		    	            		
		    	            		if(unzipCancelled)
		    	            		{
		    	            			TextView status = (TextView) row.findViewById(R.id.images_status);
				            			status.setText("");
				            			
				            			ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.image_progress);
				            			progressBar.setProgress(100);
				            			
				            			TextView play_pause_txt = 
				    	            			(TextView) row.findViewById(R.id.play_pause_txt_images);
				    	            		play_pause_txt.setText("Iniciar Descompactação");
				    	            		
		    	            		}else{
		    	            				
		    	            			TextView status = (TextView) row.findViewById(R.id.images_status);
				            			status.setText("Pausado");
				            			
				            			TextView play_pause_txt = 
				    	            			(TextView) row.findViewById(R.id.play_pause_txt_images);
				    	            		play_pause_txt.setText("Baixar Arquivo");
		    	            		}
		            			}    	
			                }
						});
					}else{
						
						getActivity().runOnUiThread(new Runnable(){
			                public void run(){
			                	
			                	ImageView play_pause_img = (ImageView) rootView.findViewById(R.id.play_pause_img);
			    	            play_pause_img.setImageResource(R.drawable.btn_play);
			    	            
			    	            TextView status = (TextView) rootView.findViewById(R.id.tamanhoContent);
				            	status.setText("Pausado");
			    	            
			    	            TextView play_pause_txt = 
		    	            			(TextView) rootView.findViewById(R.id.play_pause_txt);
		    	            	play_pause_txt.setText("Baixar Arquivo");
			                }
						});
					}
									
				} catch (Exception e) {
					Logger.getLogger(DetailsFragment.class.getName()).log(Level.SEVERE, null, e);
				}
            	
            }
            
        }).start();
	}
	
	/**
	 * Lays out an item that is not yet stored. It clears the shared views, currentData and
	 * packagesReady, hides the html play/pause row, shows the download button and fills the header
	 * fields; downloading only starts from the button.
	 */
	public final void showDetails(final MetaDados metaDados) {
		
		resetDetailViews();
		this.currentData = null;
		packagesReady = false;
		
		TableRow playPauseRow = (TableRow) rootView.findViewById(R.id.play_pause_row);
		playPauseRow.setVisibility(View.GONE);
		
		Button downloadBtn = (Button) rootView.findViewById(R.id.btn_download);
	    downloadBtn.setVisibility(View.VISIBLE);
	    downloadBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            
            	try{
        			
        			//Check if already have this download on the sdcard
        			boolean hasDownload = OfflineStorage.hasDownload(metaDados.getOfflineUuid(),
        					LoginActivity.targetAppLogin.getUuidInstituicao());
        			
        			// The button only proceeds when the item is not stored for the user's
        			// institution and packagesReady is true; each other case shows its own error
        			// dialog and writes nothing.
        			if(!hasDownload)
        			{
        				
        				if(packagesReady)
        				{
		        			//Store the pending download and start the html part
		    	            new Thread(new Runnable(){  
		    	                public void run(){
		    	                	try {    	                		
		    	                		
		    	                		//Save MetaDados in download new directory
		    	    	    			OfflineStorage.saveMetaData(getActivity(), metaDados,AppConstants.pathAppRoot);
		    	                		
		    	                		// Base path for the pending JSON. If that file exists,
		    	                		// numbered names are tried until one is free, e.g. with
		    	                		// tempDownload0.json taken the loop checks 0, then 1, and
		    	                		// stops at tempDownload1.json. The numbered names contain
		    	                		// "tempDownload", which is what copyTempFiles and the
		    	                		// delete button look for.
		    	                		String tempFileName = AppConstants.pathAppRoot+File.separator+LoginActivity.targetAppLogin.getUuidInstituicao()
	    	                				+File.separator+AppConstants.pathTempDownloadJson;
		    	                		
		    	                		File tempFile = new File(tempFileName);
		    	                		
		    	                		if(tempFile.exists()){
			    	                		int i = 0;
			    	                		while(tempFile.exists())
			    	                		{
			    	                			tempFileName = AppConstants.pathAppRoot+File.separator+LoginActivity.targetAppLogin.getUuidInstituicao()
			    	                				+File.separator+"tempDownload"+i+".json";
			    	                			
			    	                			tempFile = new File(tempFileName);
			    	                			
			    	                			i++;
			    	                		}
		    	                		}
		    	    	                
		    	    	                // The html part is always entry 0 with the item's full
		    	    	                // size; image i follows as entry i+1 with its own size.
		    	    	                // Image rows rely on this order when they add 1 to their
		    	    	                // position. Each part gets its own temp zip path from
		    	    	                // buildTempPath.
		    	    	                List<PendingComponent> imagesToDownload = new ArrayList<PendingComponent>();
		    	    	                imagesToDownload.add(new PendingComponent(AppConstants.typeHtml, 
		    	    	            					buildTempPath(metaDados, AppConstants.typeHtml), metaDados.getOfflineUuid(), null,metaDados.getSize(),0, 0));
		    	    	                
		    	    	                if(metaDados.getCountImages() > 0)
		    	    	                {    	    	                	
			    	    	                for(int i = 0 ; i < metaDados.getCountImages(); i++)
			    	    	            	{
			    	    	                	// Both flags must be set for the parts to carry
			    	    	                	// downloadState.uuidDifference; otherwise that
			    	    	                	// argument is null.
			    	    	                	if(downloadState.partial && downloadState.loaded){
			    	    	                		
				    	    	                imagesToDownload.add(new PendingComponent(AppConstants.typeImages, 
				    	    	            					buildTempPath(metaDados, AppConstants.typeImages), metaDados.getOfflineUuid(),
				    	    	            					downloadState.uuidDifference, 
				    	    	            					metaDados.getSizeImages().get(i), i, 0));
			    	    	                	}else{
			    	    	                		imagesToDownload.add(new PendingComponent(AppConstants.typeImages, 
			    	    	            					buildTempPath(metaDados, AppConstants.typeImages), metaDados.getOfflineUuid(),
			    	    	            					null, 
			    	    	            					metaDados.getSizeImages().get(i), i, 0));
			    	    	                	} 
			    	    	            	}
		    	    	                }
		    	                
		    	                		MetaDadosEntries  downloadEntry = new MetaDadosEntries(metaDados, imagesToDownload);
		    	    	            
		    	    	                //create downloadTemp folder
		    	                		String tempDownloadPath = tempFile.getParent();
		    	                
		    	                		File fileTemp = new File(tempDownloadPath);
		    	                
		    	                		// Both branches save the entries; the first only creates
		    	                		// the missing folder beforehand.
		    	                		if (!fileTemp.exists()) {
		    	                	
		    	            				fileTemp.mkdirs();
		    	            				OfflineStorage.saveDownloadContent(downloadEntry,tempFile);
		    	                	
		    	                		}else{
		    	                	
		    	                			OfflineStorage.saveDownloadContent(downloadEntry,tempFile);
		    	                		}
		    	                		
		    	                		final File savedFile = tempFile;
		    	                		// The entries are read back from the file just written, so
		    	                		// the download started next works from the stored copy.
		    	                		final MetaDadosEntries savedEntries = OfflineStorage.loadDownloadContent(savedFile);
		    	                		
		    	                		//start the html download on the UI thread
		    	                		getActivity().runOnUiThread(new Runnable(){
		    	                			public void run(){
		    	                				try {
		    	                					// Only the html part starts here; image parts wait
		    	                					// for clicks on their rows in showDownloadList. The
		    	                					// name after the last '/' becomes the row tag and
		    	                					// activeDownloads key, and startDownloadItem changes
		    	                					// views, hence the UI thread.
		    	                					for(PendingComponent comp : savedEntries.entries){
		    	                						String path = comp.filePath;
		    	                						String name = path.substring(path.lastIndexOf('/')+1);
		    	                						if(comp.type.equals(AppConstants.typeHtml)){
		    	                							startDownloadItem(savedEntries, comp.index, name, savedFile);
		    	                						}
		    	                					}
		    	                				} catch (IOException e) {
		    	                					Logger.getLogger(DetailsFragment.class.getName()).log(Level.SEVERE, null, e);
		    	                				} catch (org.json.simple.parser.ParseException e) {
		    	                					Logger.getLogger(DetailsFragment.class.getName()).log(Level.SEVERE, null, e);
		    	                				}
		    	                			}
		    	                		});
		    	    	            
		    	                	} catch (Exception e) {
		    	                		Logger.getLogger(DetailsFragment.class.getName()).log(Level.SEVERE, null, e);
		    	                	}
		    	                }
		    	            }).start();
	    	                
		        			//reload the contentFragment and open the contentDetails
			    			DetailsNavigator.goBack(getFragmentManager());
			    			
	    			        //set currentFragment= content
			    			ActionBar actionBar = getActivity().getActionBar();
			    			// This runs right after the thread is started, without waiting for the
			    			// files to be written; the thread later still calls getActivity to
			    			// start the download.
			    			actionBar.setSelectedNavigationItem(0);
        				
        				}else{
        					
        					// Shown whenever packagesReady is false, so nothing is saved or
        					// downloaded.
        					DialogUtil.showMessageDialog(getActivity(), 
        							AppConstants.titleError, "Os Pacotes necessários ainda não foram totalmente carregados");
        				}

        			}else{
        				DialogUtil.showMessageDialog(getActivity(), AppConstants.titleError, "Você já possui este arquivo");
        			}
        		}catch(Exception e){
	        		Logger.getLogger(DetailsFragment.class.getName()).log(Level.SEVERE, null, e);	
	        	}        	    
            }
        });
	    
    	TextView title = (TextView) rootView.findViewById(R.id.title_conteudo);
        TextView type = (TextView) rootView.findViewById(R.id.typeContent);
		TextView institution = (TextView) rootView.findViewById(R.id.institutionContent);
        TextView dateContent = (TextView) rootView.findViewById(R.id.dateContent);
        TextView tamanhoContent = (TextView) rootView.findViewById(R.id.tamanhoContent);
        
        title.setText(metaDados.getName());
        // Only typeFull is labelled "Offline"; every other type is shown as a presentation.
        type.setText((metaDados.getType().equals(AppConstants.typeFull)) ? "Offline" : "Apresentação");
        institution.setText(metaDados.getNameInst());
        
        // Parses the stored start date; on failure the stack trace is printed and the date view
        // keeps whatever text it had, since resetDetailViews does not clear it.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", AppConstants.localePtBr);
        Date creationDate = null;
        try {
			creationDate = df.parse(metaDados.getStartedDate());
		} catch (ParseException e) {
			e.printStackTrace();
		}
        DateFormat dformat = new SimpleDateFormat("dd/MM/yyyy HH:mm", AppConstants.localePtBr);
        if(creationDate != null){
        	dateContent.setText(dformat.format(creationDate));
        }
        
        long size = metaDados.getSize();
        // Whole mebibytes by integer division, e.g. 5,767,168 bytes shows 5 MB and anything under
        // 1,048,576 bytes shows 0 MB.
        long sizeMb = size / 1024 / 1024;
        tamanhoContent.setText(sizeMb+" MB");  
    }
	
	/**
	 * Shows the images title and runs an ImagesInfoTask for the item; the task is kept so
	 * cancelImageLoad can stop it.
	 */
	public final void loadImages(MetaDados metaDados)
	{
		TextView tempImages  = (TextView) rootView.findViewById(R.id.title_imagens);
		tempImages.setVisibility(View.VISIBLE);
		
		imageTask = new ImagesInfoTask(getActivity(), metaDados);
		imageTask.execute();
	}
	
	/**
	 * Lays out an item already on the device. Progress views are cleared only when the item
	 * differs from currentData, so returning to the same item keeps live bars and their listeners.
	 * Then it wires the open and delete buttons, fills the header and rebuilds the pending rows
	 * from any pending JSON.
	 */
	public final void showContent(final MetaDados metaDados) {
		
		Button btnDownload = (Button)rootView.findViewById(R.id.btn_download);
		btnDownload.setVisibility(View.GONE);
		
		TextView titleImagens  = (TextView) rootView.findViewById(R.id.title_imagens);
		titleImagens.setVisibility(View.GONE);
		
		ProgressBar loadingPropres = (ProgressBar) rootView.findViewById(R.id.progress_load_images_info);
		loadingPropres.setVisibility(View.GONE);
		
	    if(this.currentData != null){
	    	// A different item clears the image table and resets the html bar, icon and label; the
	    	// same item keeps them.
	    	if(!currentData.getOfflineUuid().equals(metaDados.getOfflineUuid())){
		    	TableLayout imagesTable = (TableLayout) rootView.findViewById(R.id.images_info);
			    imagesTable.removeAllViews();
		    	
		    	ProgressBar htmlProgress = (ProgressBar) rootView.findViewById(R.id.html_progress);
				htmlProgress.setProgress(0);
				
				ImageView play_pause_img = (ImageView) rootView.findViewById(R.id.play_pause_img);
				play_pause_img.setImageResource(R.drawable.btn_play);
				
				TextView play_pause_txt = (TextView) rootView.findViewById(R.id.play_pause_txt);
				play_pause_txt.setText("Baixar Arquivo");
	    	}
	    }else{
	    	TableLayout imagesTable = (TableLayout) rootView.findViewById(R.id.images_info);
		    imagesTable.removeAllViews();
	    }

        ImageButton abrirBtn =  (ImageButton) rootView.findViewById(R.id.btn_abrir_small);
        abrirBtn.setVisibility(View.VISIBLE);
        abrirBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	// The item counts as openable only when index.html exists in its directory;
            	// otherwise a dialog says the main content is not ready.
            	String dir = OfflineStorage.findDirectory(metaDados);
            	
            	String index = dir+File.separator+"index.html";
            	
				if(new File(index).exists())
				{
					Toast.makeText(getActivity(), metaDados.getName(), Toast.LENGTH_SHORT).show();
		  	    	
		  	    	// BrowserActivity receives the item as the "metaDado" parcelable and the full
		  	    	// index path as "index".
		  	    	Intent i = new Intent(getActivity(), BrowserActivity.class);
		  			i.putExtra("metaDado", metaDados);
		  			i.putExtra("index", index);
		  			startActivity(i);
		  			
					getActivity().overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
				}else{
					DialogUtil.showMessageDialog(getActivity(), AppConstants.titleError, "Conteúdo Principal " +
							"ainda não está pronto");
				}    		  	    
            }
        });
        
        ImageButton deleteBtn =  (ImageButton) rootView.findViewById(R.id.btn_delete);
        deleteBtn.setVisibility(View.VISIBLE);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
             		
            	// The directory is resolved when the button is clicked, before the confirmation
            	// dialog, and both background steps below use it.
            	final File file = DetailsNavigator.getDownloadDirectory();
            	
            	DialogUtil.showConfirmDialog(getActivity(), "Deletar", "Deseja excluir este arquivo?",
            			new DialogInterface.OnClickListener() {
    			
					// On confirm, the first pending JSON matching the item is looked for. If one
					// is found, its components are loaded and passed with activeDownloads to
					// DeleteFilesTask; otherwise the shorter constructor is used. Every branch
					// then returns through DetailsNavigator.
					public void onClick(DialogInterface dialog, int which) {

						final FragmentManager fragmentManager = getFragmentManager();
							
						try{
							
							if(file.exists())
							{
								File files[] = file.listFiles();
								
								boolean canDeleteSdCard = false;
								List<PendingComponent> oldComponents = null;
								
								for(int iCont = 0; iCont < files.length; iCont++){
						        	
						        	if(files[iCont].getPath().contains("tempDownload")){
						        		
						        		if(OfflineStorage.matchesDownloadFile
						            			(metaDados.getOfflineUuid(), metaDados.getUuidInstituicao(), files[iCont]))
						            	{
						        			canDeleteSdCard = true;
						        			oldComponents = OfflineStorage.loadPendingComponents(files[iCont]);
						        			break;
						            	}        		
						        	}              
						        }
								
								if(canDeleteSdCard && oldComponents != null)
								{
									new DeleteFilesTask(getActivity(), metaDados, oldComponents, activeDownloads).execute();
									DetailsNavigator.goBack(fragmentManager);
								}else{
									new DeleteFilesTask(getActivity(), metaDados).execute();
									DetailsNavigator.goBack(fragmentManager);
								}
							}else{
								new DeleteFilesTask(getActivity(), metaDados).execute();
								DetailsNavigator.goBack(fragmentManager);
							}
				        	
				        }catch(Exception e){
				        	Logger.getLogger(DetailsFragment.class.getName()).log(Level.SEVERE, null, e);
				        }
			    		
				    // The matching pending JSON files are deleted on another thread. This starts
				    // only after the components were loaded above in the same call, and it runs
				    // alongside DeleteFilesTask.
				    new Thread(new Runnable(){  
			                public void run(){
			                	
			                	try{
			                		
			                		File files[] = file.listFiles();
							        
							        for(int i = 0 ; i < files.length; i++ )
									{
							        	if(files[i].getPath().contains("tempDownload")){								        		
							        		if(OfflineStorage.matchesDownloadFile
							            			(metaDados.getOfflineUuid(), metaDados.getUuidInstituicao(), files[i]))
							            	{		        		
							        			files[i].delete();		        			
							            	}	
							        	}
							        }
			                		
			                	}catch(Exception e){
			                		Logger.getLogger(DetailsFragment.class.getName()).log(Level.SEVERE, null, e);
						        }
			                }
			          }).start();
			    		
					}
				}); 

            }
        });
	    
	    TextView title = (TextView) rootView.findViewById(R.id.title_conteudo);
        TextView type = (TextView) rootView.findViewById(R.id.typeContent);
		TextView institution = (TextView) rootView.findViewById(R.id.institutionContent);
        TextView dateContent = (TextView) rootView.findViewById(R.id.dateContent);
        TextView tamanhoContent = (TextView) rootView.findViewById(R.id.tamanhoContent);
        
        title.setText(metaDados.getName());
        type.setText((metaDados.getType().equals(AppConstants.typeFull)) ? "Offline" : "Apresentação");
        institution.setText(metaDados.getNameInst());
        
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", AppConstants.localePtBr);
        Date creationDate = null;
        
        // Here the formatting is inside the try, so a parse failure skips setting the date and
        // logs it.
        try {
        	
			creationDate = df.parse(metaDados.getStartedDate());
			DateFormat dformat = new SimpleDateFormat("dd/MM/yyyy HH:mm", AppConstants.localePtBr);
	        dateContent.setText(dformat.format(creationDate));
	        
		} catch (ParseException e) {
			Logger.getLogger(DetailsFragment.class.getName()).log(Level.SEVERE, null, e);
		}
        
        long size = metaDados.getSize();
        long sizeMb = size / 1024 / 1024;
        tamanhoContent.setText(sizeMb+" MB");
        
        // A pending JSON for the item means parts remain. Its rows are built only for a new item
        // or the first display, so the same item keeps its rows and listeners; without the file
        // the html play/pause row is hidden.
        File dir = DetailsNavigator.getDownloadDirectory();
        
        try{
    		
        	File file = DetailsNavigator.findDownloadFile(dir,metaDados);
        	        	
        	if(file != null){
        		
            	MetaDadosEntries downloadEntries = OfflineStorage.loadDownloadContent(file);
            	
            	if(currentData != null){
                	if(!metaDados.getOfflineUuid().equals(currentData.getOfflineUuid()))
                	{
                		try {
    						showDownloadList(downloadEntries, file);
    					} catch (org.json.simple.parser.ParseException e) {
                    		Logger.getLogger(DetailsFragment.class.getName()).log(Level.SEVERE, null, e);
    					}
                	}
                }else{	
            	
                	try {
						showDownloadList(downloadEntries, file);
					} catch (org.json.simple.parser.ParseException e) {
						Logger.getLogger(DetailsFragment.class.getName()).log(Level.SEVERE, null, e);
					}
            	}
        	}else{
        		TableRow playPauseRow = (TableRow) rootView.findViewById(R.id.play_pause_row);
        		playPauseRow.setVisibility(View.GONE);
        	}
        	
		}catch(FileNotFoundException fex){
			Logger.getLogger(DetailsFragment.class.getName()).log(Level.SEVERE, null, fex);
		}
		catch (IOException e) {
			Logger.getLogger(DetailsFragment.class.getName()).log(Level.SEVERE, null, e);
		} catch (org.json.simple.parser.ParseException e) {
			Logger.getLogger(DetailsFragment.class.getName()).log(Level.SEVERE, null, e);
		}
        // Assigned last so the comparisons above still see the previously shown item.
        this.currentData = metaDados;
    }
    
    /**
     * The storage root comes from the preference keyed by op_select_storage_key, defaulting to
     * external storage. Full items go under <root><appFolderName>/<institution>/<typeFull>/,
     * others under <typePresentation>/<offlineUuid>/. The name is TempFile-<type>-<number>.zip,
     * where the number is a printed double, e.g. 0.5 times 1,000,000,000,000 gives
     * TempFile-html-5.0E11.zip; that name becomes the row tag.
     */
    final String buildTempPath(MetaDados metaData, String type){
    	String appFolderPath = PreferenceManager.getDefaultSharedPreferences(getActivity())
    	.getString(DeviceUtil.getStringResource(getActivity(), R.string.op_select_storage_key) , 
    			Environment.getExternalStorageDirectory().getAbsolutePath());
    	
    	return (metaData.getType().equals(AppConstants.typeFull)) ?
    			appFolderPath+ AppConstants.appFolderName+File.separator+metaData.getUuidInstituicao()+
    			File.separator+AppConstants.typeFull+File.separator+
	    			"TempFile-"+type+"-"+Math.random() * System.currentTimeMillis() + ".zip"	    			
	    	:appFolderPath+ AppConstants.appFolderName+File.separator+metaData.getUuidInstituicao()+
	    			File.separator+AppConstants.typePresentation+File.separator+metaData.getOfflineUuid()
	    			+File.separator+"TempFile-"+type+"-"+Math.random() * System.currentTimeMillis() + ".zip";
    }
    
    /**
     * Kept from onCreateView so showDownloadList can inflate image rows.
     */
    LayoutInflater inflater;
	
	/**
	 * Splits the stored entries into the html part (the last one wins if several exist) and the
	 * image parts. The html part drives the play/pause row; each image part gets a freshly
	 * inflated row. Clicks check the network, then start the part directly when logged in, or hand
	 * the same arguments to LoginTask otherwise.
	 */
	private void showDownloadList(final MetaDadosEntries downloadEntries, final File file) throws org.json.simple.parser.ParseException{

		List<PendingComponent> imagesToDownload = new ArrayList<PendingComponent>();
		boolean fullPresentation = false;
    	PendingComponent htmlComponent = null;
    	
    	for(PendingComponent comp : downloadEntries.entries){
    		
    		if(comp.type.equals(AppConstants.typeHtml)){
    			fullPresentation = true;
    			htmlComponent = comp;
    		}else{
    			imagesToDownload.add(comp);
    		}
    	}
    	
    	// Final copy so the row listeners below can choose between position and position+1.
    	final boolean hasHtmlComponent = fullPresentation;
    	
		if(fullPresentation){
			
			TableRow playPauseRow = (TableRow) rootView.findViewById(R.id.play_pause_row);
			playPauseRow.setVisibility(View.VISIBLE);
			
			// The same file name that arrives as rowTagId in receiver reports and keys
			// activeDownloads.
			final String componentPath = htmlComponent.filePath;
    		final String name = componentPath.substring(componentPath.lastIndexOf('/')+1);
    		
    		int progress = htmlComponent.progress;
    		
    		// A bar is only set for stored progress above 0; at exactly 100 the label offers
    		// decompression instead of a download.
    		if(progress > 0){
    			ProgressBar htmlProgress = (ProgressBar) playPauseRow.findViewById(R.id.html_progress);
    			htmlProgress.setProgress(progress);
    		}
    		
    		if(progress == 100){
    			TextView play_pause_txt = 
            			(TextView) playPauseRow.findViewById(R.id.play_pause_txt);
            	play_pause_txt.setText("Iniciar Descompactação");
    		}
            
            playPauseRow.setOnClickListener(new View.OnClickListener() {
            	
            	public void onClick(View v){
                	if(DeviceUtil.isNetworkAvailable(getActivity()))
                	{	
                		if(LoginActivity.isLoggedIn){
                			try {
								// Position 0 is the html part because showDetails always stores it
								// first.
								startDownloadItem(downloadEntries, 0, name, file);
							} catch (Exception e) {
								Logger.getLogger(DetailsFragment.class.getName()).log(Level.SEVERE, null, e);
							}
            			}else{
            				// LoginTask receives the stored credentials plus the same entries,
            				// position, name and file.
            				new LoginTask(getActivity(), downloadEntries, 0 , name, file).
                						execute(LoginActivity.targetAppLogin.getEmail(), 
            							LoginActivity.targetAppLogin.getPassword());
            			}
                		
                	}else{             		
                		DialogUtil.showMessageDialog(getActivity(), AppConstants.titleError, 
                				AppConstants.messageCheckConnection);
                	}
            	}
            });
    	}else{
    		TableRow playPauseRow = (TableRow) rootView.findViewById(R.id.play_pause_row);
    		playPauseRow.setVisibility(View.GONE);
    	}
    	
    	if(imagesToDownload.size() > 0){
    		
    		// Found through the activity instead of rootView; it is the same table while the
    		// fragment is attached.
    		TableLayout imagesTable = (TableLayout) getActivity().findViewById(R.id.images_info);
    		imagesTable.removeAllViews();
    		
    		for (int i = 0; i < imagesToDownload.size(); i++) 
    		{
    			LinearLayout item = (LinearLayout) 
    						inflater.inflate
    						(R.layout.row_image_download_info, imagesTable, false);
    			
    			PendingComponent infoPart = imagesToDownload.get(i);
    			
    			TextView status = (TextView) item.findViewById(R.id.images_status);
    			status.setTextColor(getActivity().getResources().getColor(R.color.darkBlue));
    			// Whole mebibytes, as in the header, e.g. 2,621,440 bytes shows 2 MB.
    			long size = infoPart.size;
                long sizeMb = size / 1024 / 1024;
                
                status.setText(sizeMb+" MB");
    			
    			final String componentPath = infoPart.filePath;
        		final String name = componentPath.substring(componentPath.lastIndexOf('/')+1);
    			
    			// This tag is what updateProgress, scheduleRowReset and startDownloadItem find the
    			// row by.
    			item.setTag(name);
    			
    			int progress = infoPart.progress;
        		
        		if(progress > 0){
        			ProgressBar imageProgress = (ProgressBar) item.findViewById(R.id.image_progress);
        			imageProgress.setProgress(progress);
        		}
        		
        		if(progress == 100){
                	TextView play_pause_txt = 
                			(TextView) item.findViewById(R.id.play_pause_txt_images);
                	play_pause_txt.setText("Iniciar Descompactação");
        		}
    			
    			imagesTable.addView(item);
    			final LinearLayout rowParent = (LinearLayout) item.findViewById(R.id.dl_image_row);
    			// Position in the image list, not in the entries. With entries [html, img0, img1],
    			// clicking the second row gives position 1, and +1 picks entry 2 = img1; with no
    			// html part, [img0, img1] uses 1 directly.
    			rowParent.setTag(i);
    			
	            rowParent.setOnClickListener(new View.OnClickListener() {
	            	
	            	public void onClick(View v){
	            		
	            		if(DeviceUtil.isNetworkAvailable(getActivity()))
	                	{	                		
	            			
	                		int position = (Integer) rowParent.getTag();
	                				
	                		if(LoginActivity.isLoggedIn){
	                			try {
									if(!hasHtmlComponent)
										startDownloadItem(downloadEntries,position, name, file);
									else
										startDownloadItem(downloadEntries,position+1, name, file);
								} catch (Exception e) {
									Logger.getLogger(DetailsFragment.class.getName()).log(Level.SEVERE, null, e);
								}
	                		}else{
	                			try {
									if(!hasHtmlComponent)
										new LoginTask(getActivity(), downloadEntries,
												position, name, file).execute(LoginActivity.targetAppLogin.getEmail(), 
												LoginActivity.targetAppLogin.getPassword());
									else
										new LoginTask(getActivity(), downloadEntries, 
												(position+1), name, file).execute(LoginActivity.targetAppLogin.getEmail(), 
												LoginActivity.targetAppLogin.getPassword());
								} catch (Exception e) {
									Logger.getLogger(DetailsFragment.class.getName()).log(Level.SEVERE, null, e);
								}
	                		}
	                		
	                	}else{             		
	                		DialogUtil.showMessageDialog(getActivity(), AppConstants.titleError, 
	                				AppConstants.messageCheckConnection);
	                	}
	            	}
	            });
            }
    	}else{    		
    		TableLayout imagesTable = (TableLayout) rootView.findViewById(R.id.images_info);
    		imagesTable.removeAllViews();
    	}
	}
	
	/**
	 * Toggles one part. The URLs come from the gateway host and port: html uses the html paths; an
	 * image of the same owner uses the images path with the html head path; another owner uses
	 * both images paths with uuidOwner. A running task for the tag is stopped; otherwise the row
	 * switches to pause and a new DownloadTask starts.
	 */
	public final void startDownloadItem(MetaDadosEntries downloadEntries, int position, String name, File jsonFile) throws IOException, org.json.simple.parser.ParseException
	{
		// position indexes the entries directly; callers already add 1 for image rows when an html
		// part exists.
		PendingComponent pendingComponent = downloadEntries.entries.get(position);
		
		String host = LoginActivity.gateway.getHost();
		int port = LoginActivity.gateway.getPort();
		
		String uuid = downloadEntries.metaDados.getOfflineUuid();
		
		String downloadUrl;
    	String resumeHeaderUrl;
    	
    	if(pendingComponent.type.equals(AppConstants.typeHtml))
    	{
			downloadUrl = "http://"+host+":"+port+AppConstants.pathOfflineHtml+uuid;
    		resumeHeaderUrl = "http://"+host+":"+port+AppConstants.pathOfflineHtmlHead+uuid;
		}else
		{
					if(uuid.equals(pendingComponent.uuidOwner)){
			    		downloadUrl = "http://"+host+":"+port+AppConstants.pathOfflineImages+uuid;
						resumeHeaderUrl = "http://"+host+":"+port+AppConstants.pathOfflineHtmlHead+uuid;
			    	}else{
			    		downloadUrl = "http://"+host+":"+port+AppConstants.pathOfflineImages+pendingComponent.uuidOwner;
						resumeHeaderUrl = "http://"+host+":"+port+AppConstants.pathOfflineImagesHead+pendingComponent.uuidOwner;
			    	}

				}
		
			String filePath =  pendingComponent.filePath;
			
			String destinationPath = new File(filePath).getParent();
			
			final String rowTagId = name;
			// The key is the name passed in, which all shown callers take from the part's file
			// path.
			final DownloadTask task = (DownloadTask)activeDownloads.get(rowTagId);
			
			if(task != null){
				
				//call if the download is the same package
				boolean sameTagId = UnzipService.isSameDownload(downloadEntries.metaDados, pendingComponent.type, rowTagId);
				
				// When UnzipService reports this same download, its static cancelled flag is set,
				// the task is marked not finished and dropped, and the stored progress is left as
				// it is.
				if(sameTagId){
					task.finished = false;
					UnzipService.cancelled = true;
					removeDownload(rowTagId);
				}else{
				
					String typeDownload = pendingComponent.type;
					int percentage = 0;
				
					if(typeDownload.equals(AppConstants.typeHtml))
					{	
						ProgressBar htmlProgress = (ProgressBar) rootView.findViewById(R.id.html_progress);
						percentage = htmlProgress.getProgress();
					}else
					{						
						TableLayout imagesTable = (TableLayout) rootView.findViewById(R.id.images_info);
						TableRow row = (TableRow) imagesTable.findViewWithTag(rowTagId);
						
						ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.image_progress);
						percentage = progressBar.getProgress();
					}
				
					// The bar's current percentage is saved under the file name, e.g. a bar at 42
					// stores 42, and showDownloadList shows it when the item is opened again.
					String fileName = filePath.substring(filePath.lastIndexOf('/')+1);

	        		OfflineStorage.updateProgress(fileName, percentage, jsonFile);
	        		
					// The task is cancelled before it leaves the map; removeDownload may then
					// release the wake lock, and the row shows paused after the delay.
					task.cancel();
					removeDownload(rowTagId);
					scheduleRowReset(false, typeDownload, rowTagId);
				}
				
			}else{						
			
				String typeDownload = pendingComponent.type;
				
				// The row switches to pause and shows a preparing text before the task starts, so
				// a second click is read as a pause request.
				if(typeDownload.equals(AppConstants.typeImages)){
					
					TableLayout imagesTable = (TableLayout) rootView.findViewById(R.id.images_info);
					TableRow row = (TableRow) imagesTable.findViewWithTag(rowTagId);
					if(row != null)		
					{
						ImageView play_pause_img = (ImageView) row.findViewById(R.id.play_pause_img_images);
						play_pause_img.setImageResource(R.drawable.btn_pause);
						
						TextView status = (TextView) row.findViewById(R.id.images_status);
		            	status.setText("Preparando Download");
		            	
		            	TextView play_pause_txt = 
		            			(TextView) row.findViewById(R.id.play_pause_txt_images);
		            	play_pause_txt.setText("Pausar");
					}
					
				}else{
					
					ImageView play_pause_img = (ImageView) rootView.findViewById(R.id.play_pause_img);
					play_pause_img.setImageResource(R.drawable.btn_pause);
					
					TextView status = (TextView) rootView.findViewById(R.id.tamanhoContent);
	            	status.setText("Preparando Download");
	            	
	            	TextView play_pause_txt = 
	            			(TextView) rootView.findViewById(R.id.play_pause_txt);
	            	play_pause_txt.setText("Pausar");
				}

				// The task reports through mDownloadReceiver with rowTagId and the item, which is
				// how the receiver finds the row again.
				DownloadTask newDownload = new DownloadTask(getActivity(), HttpMethod.GET, 
						downloadUrl, resumeHeaderUrl, filePath, destinationPath, typeDownload, 
						pendingComponent.uuidOwner, pendingComponent.uuidDifference, rowTagId, pendingComponent.size, 
						pendingComponent.index, mDownloadReceiver, downloadEntries.metaDados);
				
	            // Runs on a plain thread; the wake lock is acquired and the task stored right
	            // after, so the next click on this row finds it and stops it.
	            new Thread(newDownload).start();
	            
	            DeviceUtil.acquireWakeLock(wakeLock);
	            
				activeDownloads.put(rowTagId, newDownload);
			}
	}
	
	/**
	 * Only acts for the item in currentData. For html it always sets the pause icon and label, and
	 * changes the text and bar only while the bar is visible; for images a completed status
	 * removes the row, any other status updates it.
	 */
	public final void updateProgress(String offlineUuid, final String typeDownload, final int percentage, final String status,
			final String rowTagId)
	{	
		if(currentData != null && offlineUuid.equals(currentData.getOfflineUuid()))
		{
			if(typeDownload.equals(AppConstants.typeHtml))
			{	
				ProgressBar htmlProgress = (ProgressBar) rootView.findViewById(R.id.html_progress);
				TextView tamanhoContent = (TextView) rootView.findViewById(R.id.tamanhoContent);
				
				ImageView play_pause_img = (ImageView) rootView.findViewById(R.id.play_pause_img);
				play_pause_img.setImageResource(R.drawable.btn_pause);
				
				TextView play_pause_txt = 
		            			(TextView) rootView.findViewById(R.id.play_pause_txt);
				play_pause_txt.setText("Pausar");
				
				if(htmlProgress.getVisibility() == View.VISIBLE){
					tamanhoContent.setText(status);
					
					htmlProgress.setProgress(percentage);
				}
				
			}else if(typeDownload.equals(AppConstants.typeImages))
			{
				
				TableLayout imagesTable = (TableLayout) rootView.findViewById(R.id.images_info);
				TableRow row = (TableRow) imagesTable.findViewWithTag(rowTagId);
				if(row != null)		
				{
					// Completed image parts leave the table, so only parts still to fetch remain
					// listed.
					if(status.equals(AppConstants.statusCompleted)){
						imagesTable.removeView(row);
					}else{
						ProgressBar imageProgress = (ProgressBar) row.findViewById(R.id.image_progress);
						imageProgress.setProgress(percentage);
						
						TextView imageStatus = (TextView) row.findViewById(R.id.images_status);
						imageStatus.setText(status);
						
						ImageView play_pause_img = (ImageView) row.findViewById(R.id.play_pause_img_images);
						play_pause_img.setImageResource(R.drawable.btn_pause);
						
						TextView play_pause_txt = 
				            			(TextView) row.findViewById(R.id.play_pause_txt_images);
						play_pause_txt.setText("Pausar");
					}
				}
			}
		}
	}
	
	/**
	 * Takes the wake lock again only when downloads are still registered; onPause releases it,
	 * while the download threads themselves are never stopped on pause.
	 */
	@Override
	public void onResume() {
		
		if(activeDownloads.size() > 0){
			DeviceUtil.acquireWakeLock(wakeLock);
		}
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		
		DeviceUtil.releaseWakeLock(wakeLock);
		
		super.onPause();
	}
}
