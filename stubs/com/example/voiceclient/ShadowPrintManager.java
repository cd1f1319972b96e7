package com.example.voiceclient;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's print spooler, which Robolectric lacks: a shadow of PrintManager whose
 * print() drives the adapter as the spooler does (onStart, onLayout, onWrite of all pages into a
 * PDF file, onFinish) and keeps each job for a caller to read.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {

    /** One print job as the spooler saw it. */
    public static class Job {
        public String name;
        public PrintDocumentInfo info;
        public File file;
        public String failure;
    }

    public static final List<Job> jobs = new ArrayList<>();


    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter,
                             PrintAttributes attributes) {
        Job job = new Job();
        job.name = printJobName;
        jobs.add(job);
        CancellationSignal signal = new CancellationSignal();
        // This shadow calls the adapter synchronously on the calling thread, while Android's print
        // returns first and the print spooler calls the adapter later.
        documentAdapter.onStart();
        documentAdapter.onLayout(null, attributes, signal, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                job.info = info;
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                job.failure = String.valueOf(error);
            }
        }, new Bundle());
        if (job.info != null) {
            try {
                File file = File.createTempFile("print", ".pdf");
                file.deleteOnExit();
                try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(file,
                        ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE)) {
                    documentAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, signal,
                            new PrintDocumentAdapter.WriteResultCallback() {
                                @Override
                                public void onWriteFinished(PageRange[] pages) {
                                    job.file = file;
                                }

                                @Override
                                public void onWriteFailed(CharSequence error) {
                                    job.failure = String.valueOf(error);
                                }
                            });
                }
            } catch (IOException e) {
                job.failure = e.getMessage();
            }
        }
        documentAdapter.onFinish();
        // Returns null in this shadow, unlike Android's PrintManager.print, which returns the
        // created PrintJob when printing starts.
        return null;
    }
}
