package android.print;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Renders HTML into a PDF through a WebView's print adapter. It sits in android.print to create
 * the adapter's layout and write callbacks. The WebView is made on the main thread; the result is
 * handed over on a worker thread, so the callback may block (it posts the PDF).
 */
public class PdfConverter {

    private static final String TAG = "PdfConverter";

    public interface OnPrintDone {
        /** pdf is null when the print adapter failed to write it; that call comes on the main thread. */
        void done(byte[] pdf);
    }

    private static PdfConverter instance;

    public static synchronized PdfConverter getInstance() {
        if (instance == null)
            instance = new PdfConverter();
        return instance;
    }

    /**
     * Writes the PDF to out.
     */
    public void convert(Context context, String html, final File out) {
        convert(context, html, new OnPrintDone() {
            @Override
            public void done(byte[] pdf) {
                if (pdf == null)
                    return;
                try {
                    FileOutputStream stream = new FileOutputStream(out);
                    try {
                        stream.write(pdf);
                    } finally {
                        stream.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Cannot write " + out, e);
                }
            }
        });
    }

    public void convert(final Context context, final String html, final OnPrintDone onPrintDone) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebView webView = new WebView(context);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        print(context, view, onPrintDone);
                    }
                });
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }
        });
    }

    private void print(Context context, final WebView webView, final OnPrintDone onPrintDone) {
        final PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter("output");
        final PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        final File file;
        try {
            file = File.createTempFile("print", ".pdf", context.getCacheDir());
        } catch (IOException e) {
            Log.e(TAG, "Cannot create the PDF file", e);
            webView.destroy();
            return;
        }
        adapter.onLayout(null, attributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final ParcelFileDescriptor descriptor;
                try {
                    descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                            | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                } catch (IOException e) {
                    Log.e(TAG, "Cannot open the PDF file", e);
                    webView.destroy();
                    return;
                }
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, descriptor, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                webView.destroy();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        byte[] pdf;
                                        try {
                                            descriptor.close();
                                            pdf = new byte[(int) file.length()];
                                            FileInputStream stream = new FileInputStream(file);
                                            int read = 0;
                                            while (read < pdf.length) {
                                                int n = stream.read(pdf, read, pdf.length - read);
                                                if (n < 0) break;
                                                read += n;
                                            }
                                            stream.close();
                                        } catch (IOException e) {
                                            Log.e(TAG, "Cannot read the PDF file", e);
                                            return;
                                        } finally {
                                            file.delete();
                                        }
                                        onPrintDone.done(pdf);
                                    }
                                }).start();
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                Log.e(TAG, "PDF write failed: " + error);
                                try {
                                    descriptor.close();
                                } catch (IOException e) {
                                    Log.e(TAG, "Cannot close the PDF file", e);
                                }
                                file.delete();
                                webView.destroy();
                                onPrintDone.done(null);
                            }
                        });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                Log.e(TAG, "PDF layout failed: " + error);
                webView.destroy();
            }
        }, null);
    }
}
