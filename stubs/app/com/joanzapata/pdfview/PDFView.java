// Stand-in for the PDF renderer View of com.joanzapata.pdfview:android-pdfview (not served by any
// registry here). It renders nothing: it only lets the layout inflate and the configuration calls run.
package com.joanzapata.pdfview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PDFView extends View {

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator();
    }

    public class Configurator {

        public Configurator pages(int... pageNumbers) {
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            return this;
        }

        public Configurator showMinimap(boolean showMinimap) {
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public void load() {
        }
    }
}
