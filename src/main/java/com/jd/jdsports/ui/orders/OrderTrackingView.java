/*
 * A custom View that draws a four-step horizontal tracker (placed, accepted, warehouse, on the
 * way) from an order's tracking status, then the order's updatedAt day under the first step. Each
 * step is a centred label at y 30, a filled dot of radius 10 and a ring of radius 20 at y 80, and
 * neighbouring steps are joined by lines. A line is drawn in the primary colour once the status
 * has reached the step it leads to, and in light grey otherwise. All work happens in onDraw, using
 * the order and context captured by the constructor.
 */
package com.jd.jdsports.ui.orders;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import com.jd.jdsports.womens.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.privirio.meshapi.objects.Order;

public class OrderTrackingView extends View {

    private Order order;
    private Context context;

    private static String statusPlaced = "PLACED";
    private static String statusAccepted = "ACCEPTED";
    private static String statusWarehouse = "WAREHOUSE";
    private static String statusOnTheWay = "ON_THE_WAY";

    public OrderTrackingView(Context context, Order order) {
        super(context);

        this.order = order;
        this.context = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int greyColor = context.getResources().getColor(R.color.orders_tracking_date_text_color);
        int primaryColor = context.getResources().getColor(R.color.primaryCTA);
        int lightGreyColor = context.getResources().getColor(R.color.orders_tracking_grey_drawing);

        int canvasWidth = canvas.getWidth();

        // Step centres are a quarter of the width apart, starting at x 100. With a width of 1080
        // the gap is 270, so the centres fall at 100, 370, 640 and 910.
        int dashOffsetBetweenOrder = canvasWidth / 4;//4:1 ratio

        Paint paint = new Paint();
        paint.setColor(primaryColor);
        paint.setStrokeWidth(7);
        paint.setTextSize(30f);
        // The typeface is loaded from assets on every draw, and the paint keeps it for both the
        // labels and the date.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/gotham_bold.otf");
        paint.setTypeface(font);
        paint.setTextAlign(Paint.Align.CENTER);



        //Set up view according to the order tracking status; an unknown or missing one draws grey
        final String orderTrackingStatus = String.valueOf(order.trackingStatus.status);

        //Text placed
        canvas.drawText(context.getResources().getString(R.string.orders_tracking_status_title_placed), 100, 30, paint);
        //Circle
        canvas.drawCircle(100, 80, 10, paint);
        //Circle border
        paint.setStyle(Paint.Style.STROKE);
        // STROKE with a width of 7 turns this circle into a ring around the filled dot. The first
        // step's label, dot and ring always use the primary colour set above.
        canvas.drawCircle(100, 80, 20, paint);
        //connecting line
        switch (orderTrackingStatus) {
            // The first connector turns primary for ACCEPTED, WAREHOUSE or ON_THE_WAY; PLACED and
            // anything else draw it grey.
            case "ACCEPTED":
                paint.setColor(primaryColor);
                break;
            case "WAREHOUSE":
                paint.setColor(primaryColor);
                break;
            case "ON_THE_WAY":
                paint.setColor(primaryColor);
                break;
            default:
                paint.setColor(lightGreyColor);
                break;
        }
        paint.setStyle(Paint.Style.FILL);
        // The line runs from x 122 to 82 plus the gap. With a gap of 270 that is 122 to 352,
        // ending on the next ring, whose centre is at 370.
        canvas.drawLine(100 + 22, 80, 100 + 22 + dashOffsetBetweenOrder - 40, 80, paint);

        //Text accepted
        int textAcceptedX = 100 + dashOffsetBetweenOrder;
        // The paint still holds the connector's colour, so each later step's label, dot and ring
        // take the colour of the line leading into it. FILL was set just before, so the text is
        // solid.
        canvas.drawText(context.getResources().getString(R.string.orders_tracking_status_title_accepted), textAcceptedX, 30, paint);
        //Circle
        canvas.drawCircle(textAcceptedX, 80, 10, paint);
        //Circle border
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(textAcceptedX, 80, 20, paint);
        //connecting line
        switch (orderTrackingStatus) {
            // The second connector is primary only for WAREHOUSE or ON_THE_WAY.
            case "ACCEPTED":
                paint.setColor(lightGreyColor);
                break;
            case "WAREHOUSE":
                paint.setColor(primaryColor);
                break;
            case "ON_THE_WAY":
                paint.setColor(primaryColor);
                break;
            default:
                paint.setColor(lightGreyColor);
                break;
        }
        paint.setStyle(Paint.Style.FILL);
        // With a gap of 270 this runs from 392 to 620, which is the left edge of the warehouse
        // ring (640 minus 20).
        canvas.drawLine(textAcceptedX + 20 + 2, 80, textAcceptedX + dashOffsetBetweenOrder - 20, 80, paint);

        paint.setStyle(Paint.Style.FILL);
        //Text warehouse
        int textWarehouseX = textAcceptedX + dashOffsetBetweenOrder;
        canvas.drawText(context.getResources().getString(R.string.orders_tracking_status_title_warehouse), textWarehouseX, 30, paint);
        paint.setStyle(Paint.Style.FILL);
        //Circle
        canvas.drawCircle(textWarehouseX, 80, 10, paint);
        //Circle border
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(textWarehouseX, 80, 20, paint);
        //connecting line
        switch (orderTrackingStatus) {
            // The third connector is primary only for ON_THE_WAY.
            case "ACCEPTED":
                paint.setColor(lightGreyColor);
                break;
            case "WAREHOUSE":
                paint.setColor(lightGreyColor);
                break;
            case "ON_THE_WAY":
                paint.setColor(primaryColor);
                break;
            default:
                paint.setColor(lightGreyColor);
                break;
        }
        paint.setStyle(Paint.Style.FILL);
        // The start equals the warehouse centre plus 22 and the end equals the on-the-way centre
        // minus 18. With a gap of 270 that is 662 to 892.
        canvas.drawLine(textAcceptedX + dashOffsetBetweenOrder + 20 + 2, 80, textAcceptedX + dashOffsetBetweenOrder + dashOffsetBetweenOrder - 18, 80, paint);

        paint.setStyle(Paint.Style.FILL);
        //Text on the way
        int textOnTheWayX = textWarehouseX + dashOffsetBetweenOrder;
        // The last step follows the third connector's colour, and no line is drawn after it.
        canvas.drawText(context.getResources().getString(R.string.orders_tracking_status_title_on_the_way), textOnTheWayX, 30, paint);
        paint.setStyle(Paint.Style.FILL);
        //Circle
        canvas.drawCircle(textOnTheWayX, 80, 10, paint);
        //Circle border
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(textOnTheWayX, 80, 20, paint);

        //Foot section
        //bold font
        paint.setTypeface(font);
        // Resets the paint after the last ring left it in STROKE, so the date text is drawn filled
        // and centred.
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(7);
        paint.setTextAlign(Paint.Align.CENTER);


        //Set text date color
        paint.setColor(greyColor);
        //Draw left text date
        Date date = null;
        String dateString = order.updatedAt;
        // Only a leading year-month-day is read. parse(String) stops once the pattern is matched,
        // so any trailing text after the day is ignored. It uses the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            date = sdf.parse(dateString);
        } catch (ParseException e) {
            // A failed parse leaves date null; the rest of onDraw still runs and simply skips the
            // date.
            e.printStackTrace();
        }
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");
        // The date is drawn under the placed step, at x 100 and y 170, when it could be read.
        if (date != null) {
            canvas.drawText(sdf2.format(date), 100, 170, paint);
        }

        int wView = canvas.getWidth() / 2;

        int wViewRight = canvas.getWidth() - 100;
    }
}
