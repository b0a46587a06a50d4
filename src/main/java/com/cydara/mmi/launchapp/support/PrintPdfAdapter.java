/*
 * Feeds an already-built PDF byte stream to the Android print framework. onLayout and onWrite
 * answer at once if the request is already cancelled. Otherwise they queue a job on a static
 * single-thread executor shared by every instance, so all layout and write jobs run one at a time
 * in submission order. The layout job reports a document with an unknown page count. The first
 * write job reads the source stream into documentData, and every write job copies those bytes to
 * the destination descriptor.
 */
package com.cydara.mmi.launchapp.support;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.cydara.mmi.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PrintPdfAdapter extends PrintDocumentAdapter
{
    /**
     * One background thread serves all adapters, so the unsynchronized loading of documentData is
     * only ever done on that thread.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Passed to each layout job, which uses it as the PrintDocumentInfo name.
     */
    private String documentName = "document";
    /**
     * This stream is read to its end and closed by the first write job, which keeps its bytes in
     * documentData for every later write.
     */
    private  InputStream documentSource = null;
    private  byte[] documentData = null;

    public PrintPdfAdapter(String documentName, InputStream source)
    {
	this.documentName = documentName;
	this.documentSource = source;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes,  PrintAttributes newAttributes,
	    CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) 
    {
	// Respond to cancellation request
 	if (cancellationSignal.isCanceled()) 
	{
	    callback.onLayoutCancelled();
	}
	else
	    executor.submit(new PdfLayoutHandler(this.documentName, oldAttributes, newAttributes, cancellationSignal, callback, extras));
    }

    private class PdfLayoutHandler implements Runnable
    {
	String documentName = null;
	PrintAttributes oldAttributes = null;
	PrintAttributes newAttributes = null;
	CancellationSignal cancellationSignal = null;
	LayoutResultCallback callback = null;
	Bundle extras = null;

	PdfLayoutHandler(String documentName, PrintAttributes oldAttributes, PrintAttributes newAttributes, 
	                        CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras)
	{
	     	 this.documentName = documentName;
		 this.oldAttributes = oldAttributes;
		 this.newAttributes = newAttributes;
		 this.cancellationSignal = cancellationSignal;
		 this.callback = callback;
		 this.extras = extras;
	}

	@Override
	public void run()
	{
	    // Checked again on the worker thread, since cancellation may arrive while the job is still
	    // queued.
	    if (cancellationSignal.isCanceled()) 
	    {
		callback.onLayoutCancelled();
		return;
	    }

	    // Return print information to print framework
	    PrintDocumentInfo.Builder pdfDocumentBuilder = new PrintDocumentInfo.Builder(this.documentName);
	    
	    // The page count stays unknown because the PDF bytes are not parsed; layout is reported as
	    // changed only when the new attributes differ from the old ones, for example after a paper
	    // size change.
	    PrintDocumentInfo info = pdfDocumentBuilder
		 .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
		 .setPageCount( PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
		 .build();

	    // Content layout reflow is complete
	    callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
	}
    }
    private class PdfWriteHandler implements Runnable
    {
	InputStream source = null;
	PageRange[] pages = null;
	ParcelFileDescriptor destination = null;
	CancellationSignal cancellationSignal = null;
	WriteResultCallback callback = null;

	PdfWriteHandler(PageRange[] pages, ParcelFileDescriptor destination, 
	                      CancellationSignal cancellationSignal, WriteResultCallback callback)
	{
		 this.pages = pages;
		 this.destination = destination;
		 this.cancellationSignal = cancellationSignal;
		 this.callback = callback;
	}

	@Override
	public void run()
	{
	    FileOutputStream fos = null;
	    try 
	    {
		// Loaded once per adapter; later writes find documentData already set and skip the stream.
		if (documentData == null && documentSource != null)
		{
		    documentData = FileUtils.readBytes(documentSource, null);
		}
		// A fresh in-memory stream per job lets repeated writes, such as one after a new layout,
		// copy the same bytes from the start.
		source = documentData == null ? null : new ByteArrayInputStream(documentData);
		// Having no data at all, because the source was null, is reported as a cancelled write
		// rather than a failure.
		if (cancellationSignal.isCanceled() || source == null) 
		{
		    callback.onWriteCancelled();
		    return;
		}
		fos = new FileOutputStream(destination.getFileDescriptor());
		int len = -1;
		byte[] buff = new byte[2048] ;
		// Copies in 2048-byte chunks and stops early once cancellation is signalled.
		while ((len = source.read(buff)) > 0 && !cancellationSignal.isCanceled())
		{
		    fos.write(buff, 0, len);
		}
			 
		// The whole document is reported as written, whatever page ranges were requested.
		if (cancellationSignal.isCanceled()) 
		    callback.onWriteCancelled();
		else
	            callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});

	    } 
	    catch (Exception e) 
	    {
	                // Both exceptions and errors, such as running out of memory while reading, end
	                // as a failed write carrying their message.
	                callback.onWriteFailed(e.getMessage());
	    }
	    catch (Error e) 
	    {
	                callback.onWriteFailed(e.getMessage());
	    }
	    finally 
	    {
		// Close failures are swallowed so that both streams get a close attempt.
		if (source != null)
		{
	    		try 
			{
				source.close();
				source = null;
	    		} 
			catch (Exception ex)
			{
	    		}
		}
		if (fos != null)
		{
	    		try 
			{
				fos.close();
	    		} 
			catch (Exception ex)
			{
	    		}
		}
	    }
	}
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) 
    {
	if (cancellationSignal.isCanceled()) 
	{
	    callback.onWriteCancelled();
	}
	else
	    executor.submit(new PdfWriteHandler(pages, destination, cancellationSignal, callback));
    }
}
