/*
 * setViewPager links a pager and listens for page selection to move the filled dot and redraw.
 * notifyDataSetChanged reads the count and current page from the adapter again and must be called
 * whenever the page count changes, since only selection is listened to.
 */
package me.twig.twigme.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots under a view pager, one per page, the current page's dot filled.
 */
public class ViewPagerIndicator extends View {

    private ViewPager viewPager;
    private int pageCount = 0;
    private int currentPage = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                invalidate();
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Takes the page count and current page again from the pager.
     */
    public void notifyDataSetChanged() {
        // Without a pager or adapter the old values stay; zero pages draws nothing.
        if (viewPager != null && viewPager.getAdapter() != null) {
            pageCount = viewPager.getAdapter().getCount();
            currentPage = viewPager.getCurrentItem();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount == 0) {
            return;
        }
        // Radius is 4 dp and centres are 3 radii apart, with the row centred: at density 1, width
        // 300 and 3 pages, gap 12 gives startX (300 - 24) / 2 = 138 and dots at 138, 150, 162.
        float radius = getResources().getDisplayMetrics().density * 4;
        float gap = radius * 3;
        float startX = (getWidth() - gap * (pageCount - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < pageCount; i++) {
            paint.setStyle(i == currentPage ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(startX + i * gap, y, radius, paint);
        }
    }
}
