/*
 * Shows the bundled asset "Officer Inspection Manual.pdf" in a PDFView, opening at page 1 with
 * swiping enabled and the minimap hidden.
 */
package com.calvirix.driverlog.fragements;

import android.app.Activity;
import android.os.Bundle;

import com.joanzapata.pdfview.PDFView;
import com.calvirix.driverlog.R;

public class PDFActivity extends Activity {

    PDFView pdfView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        pdfView = (PDFView) findViewById(R.id.pdfview);
        pdfView.fromAsset("Officer Inspection Manual.pdf")
                .defaultPage(1)
                .showMinimap(false)
                .enableSwipe(true)
                .load();
    }
}
