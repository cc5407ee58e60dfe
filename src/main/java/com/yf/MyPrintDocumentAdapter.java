/*
 * Adapts an existing PDF file to the Android print framework. The framework calls onLayout, where
 * iText's PdfReader opens the file to count its pages and that count is reported in a
 * PrintDocumentInfo, and then onWrite, which copies the file's bytes unchanged into the
 * destination descriptor. The totalpages field holds the latest count, while onWrite always sends
 * the whole file whatever page ranges were asked for.
 */
package com.yf;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class MyPrintDocumentAdapter extends PrintDocumentAdapter {

    private int totalpages = 1;
    private File pdfFile;
    public MyPrintDocumentAdapter(File pdfFile) {
        this.pdfFile = pdfFile;

    }

    /**
     * Returns the page count, or 0 when opening or reading throws an IOException, a missing file
     * included, since those are only logged.
     */
    public int computePDFPageCount(File PDFFile){



        int pageCount = 0;
        RandomAccessFile accessFile = null;
        try {
            accessFile = new RandomAccessFile(PDFFile, "r");
            RandomAccessFileOrArray selfefile = new RandomAccessFileOrArray(new RandomAccessSourceFactory().createSource(accessFile));
            // The reader works through the open RandomAccessFile; the reader is closed here and
            // the file in the finally block.
            PdfReader reader = new PdfReader(selfefile, new byte[0]);
            pageCount=reader.getNumberOfPages();
            reader.close();


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (accessFile != null) {
                try {
                    accessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return pageCount;




    }

    @Override
    public void onFinish() {
        super.onFinish();
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback,
                         Bundle metadata) {
        try {
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
            } else {
                // The count is recomputed on every layout pass, so a file changed between passes
                // is counted again.
                totalpages = computePDFPageCount(pdfFile);
                if (totalpages > 0) {
                    PrintDocumentInfo.Builder builder = new PrintDocumentInfo
                            .Builder(pdfFile.getName())
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(totalpages);
                    PrintDocumentInfo info = builder.build();
                    // true tells the framework the layout changed, so content written for an
                    // earlier layout is not reused.
                    callback.onLayoutFinished(info, true);
                } else {
                    totalpages = 0;
                    // A zero count covers both an empty document and a read failure in
                    // computePDFPageCount; either way the framework is told layout failed.
                    callback.onLayoutFailed("Page count is zero.");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWrite(final PageRange[] pageRanges,
                        final ParcelFileDescriptor destination,
                        final CancellationSignal cancellationSignal,
                        final WriteResultCallback callback) {
        InputStream input = null;
        OutputStream output = null;

        try {
            input = new FileInputStream(pdfFile);
            output = new FileOutputStream(destination.getFileDescriptor());
            // Copies in 1 KB chunks; read returns -1 at end of file, which ends the loop.
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }
            // Reports ALL_PAGES whatever pageRanges were requested, matching the fact that the
            // whole file was copied.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (FileNotFoundException ee) {
            ee.printStackTrace();
            callback.onWriteFailed(ee.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            callback.onWriteFailed(e.getMessage());
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
            }
        });
    }


}
