// Stand-in for the support library's LinearLayoutManager: rows stacked top to bottom in the RecyclerView
// stand-in, which it scrolls to a row.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

	private int pendingPosition = RecyclerView.NO_POSITION;

	public LinearLayoutManager(Context context) {
	}

	public int findFirstCompletelyVisibleItemPosition() {
		if (recyclerView != null) {
			int top = recyclerView.getScrollY();
			int bottom = top + recyclerView.getHeight();
			for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
				View row = recyclerView.rows.getChildAt(i);
				if (row.getTop() >= top && row.getBottom() <= bottom && row.getHeight() > 0) {
					return i;
				}
			}
		}
		return RecyclerView.NO_POSITION;
	}

	// Applied once the rows are laid out, as the real one does.
	public void scrollToPosition(int position) {
		pendingPosition = position;
		if (recyclerView != null) {
			recyclerView.requestLayout();
		}
	}

	@Override
	void onLayoutDone() {
		if (pendingPosition != RecyclerView.NO_POSITION && pendingPosition < recyclerView.rows.getChildCount()) {
			recyclerView.scrollTo(0, recyclerView.rows.getChildAt(pendingPosition).getTop());
			pendingPosition = RecyclerView.NO_POSITION;
		}
	}
}
