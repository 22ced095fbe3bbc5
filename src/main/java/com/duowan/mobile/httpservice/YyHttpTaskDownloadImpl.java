/*
 * Provides two transfer strategies that share one helper. The helper streams a response body into
 * a temporary file beside the target and then renames that file to the target name. The gzip
 * strategy only wraps the stream in a decompressor first. Progress is tracked in the caller's
 * HttpProgress, and any IO error is thrown to the caller rather than turned into a result.
 */
package com.duowan.mobile.httpservice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class YyHttpTaskDownloadImpl {
	
	public static class DefaultImpl extends ImplBase {
		@Override
		public HttpResultBase.Result transfer(InputStream inputStream, String outFileName, HttpProgress progress) throws IOException {
			return transferDefault(inputStream, outFileName, progress);
		}
	}
	
	public static class GZipImpl extends ImplBase {
		@Override
		public HttpResultBase.Result transfer(InputStream inputStream, String outFileName, HttpProgress progress) throws IOException {
			// the stream is decompressed before it is written
		    return transferDefault(new GZIPInputStream(inputStream), outFileName, progress);
		}
	}
	
	public static abstract class ImplBase {
		/*
		 * 接口实现
		 */
		public abstract HttpResultBase.Result transfer(InputStream inputStream, String outFileName, HttpProgress progress) throws IOException;
		
		/*
		 * 实现帮助函数
		 */
		protected HttpResultBase.Result transferDefault(InputStream inputStream, String outFileName, HttpProgress progress) throws IOException {
			String downloadTempFileName = YyHttpService.getDownloadTempPath(outFileName);	// 中间临时文件名
	        FileOutputStream downloadFileOutputStream = null;
	        try {
	            // The stream appends when earlier bytes were counted, which is how a resumed
	            // download continues the partial temp file; otherwise the file is truncated.
	            downloadFileOutputStream = new FileOutputStream(downloadTempFileName, progress.downloadBytes > 0);
	    		byte[] buffer = new byte[FILE_BUFFER_SIZE];
	    		
	            int readBytesCount = 0;
	            int lastProgress = -1;
	            while ((readBytesCount = inputStream.read(buffer)) > 0) {
	            	progress.downloadBytes += readBytesCount;
	            	int currentProgress = progress.getProgress();
	            	// A notification is sent only when getProgress changes, so callbacks come once
	            	// per distinct progress value rather than once per 4096-byte read.
	            	if (lastProgress != currentProgress) {
	            		lastProgress = currentProgress;
				        YyHttpServiceNotifier.notifyProgress(progress);
	            	}
	            	downloadFileOutputStream.write(buffer, 0, readBytesCount);
	            }
	        } finally {
	            if (downloadFileOutputStream != null)
	                downloadFileOutputStream.close();
	        }
	        // This runs only after the stream is fully read and the file is closed, so a transfer
	        // that throws leaves the partial temp file in place for a later resume.
	        File finalFile = new File(downloadTempFileName);
	        finalFile.renameTo(new File(outFileName));
	        return HttpResultBase.Result.Success;
		}
	}

	private static final int FILE_BUFFER_SIZE = 4096; 
}
