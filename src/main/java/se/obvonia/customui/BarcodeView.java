/*
 * A view that draws a ticket's matrix barcode across its whole bounds. The barcode is drawn only
 * when a ticket with barcode data has been set through setTicket. onMeasure makes the view square.
 * With a configured presentation size in millimetres, that size is capped to the screen width.
 * Without one, a fixed size derived from DrawUtils' DPI values is used.
 */
package se.obvonia.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import se.obvonia.android.mobitime.patternticket.Barcode.Helpers.AndroidMatrixBarcodeDrawer;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicket;
import se.obvonia.android.util.ui.DrawUtils;

public class BarcodeView extends View {

    private static final float MULTIPLYER = 1.5f;
    private Paint paint;
    private PatternTicket ticket;

    public BarcodeView(Context context) {
        super(context);
        init();
    }

    public BarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarcodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Only invalidates, so a new ticket's size takes effect at the next layout pass.
     */
    public void setTicket( PatternTicket val ) {
        ticket = val;
        postInvalidate();
    }

    private void init() {
        paint = new Paint();
    }

    @Override
    public void draw( Canvas canvas ) {
        if ( ticket != null && ticket.matrixBarcode != null )
            AndroidMatrixBarcodeDrawer.draw(ticket.matrixBarcode,canvas,0,0, getWidth(), getHeight() );
        super.draw( canvas );
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        // The size demanded by the parent is replaced below in both branches.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if ( ticket != null && ticket.matrixBarcodeConfig != null ) {
            int pres = ticket.matrixBarcodeConfig.realPresentationSize;
            // The millimetre size is capped to the screen width minus 16dp margins on each side.
            if ( pres > screenWidthInMM( getContext(), true ) )
                pres = (int) screenWidthInMM( getContext(), true );
            if ( pres > 0 ) {
                int matrixWidth = (int) Math.round(TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_MM, pres, getResources().getDisplayMetrics()) );
                int matrixPixels = ticket.matrixBarcode != null ?
                		(int)Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ticket.matrixBarcode.width, getContext().getResources().getDisplayMetrics())
                		) : 0;

                // The side is never smaller than the barcode's own width taken as dp.
                if ( matrixWidth < matrixPixels ) {
                    matrixWidth = matrixPixels;
                }
                setMeasuredDimension( matrixWidth, matrixWidth );
                return;
            }
        }
        // With no presentation size, the side is 1.5 times the smaller of the two DPI values
        // DrawUtils returns.
        int tag = (int)(Math.min(DrawUtils.getXDpi() * MULTIPLYER, DrawUtils.getYDpi() * MULTIPLYER ));
        setMeasuredDimension(tag, tag);
    }

    /**
     * Converts the display's pixel width, less an optional 16dp margin on each side, into
     * millimetres. For example, width 1080 at density 3 gives a 48 px margin, so 984 px remain; at
     * 420 dpi one millimetre is about 16.5 px, giving about 59.5 mm.
     */
    public static float screenWidthInMM( Context context, boolean doMargin ) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int margin = 0;

        if ( doMargin ) {
            margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, dm);
        }
        float screenWidth = dm.widthPixels-margin*2;
        float oneMM = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, dm);
        float screenWidthInMM = screenWidth/oneMM;
        return screenWidthInMM;
    }
}
