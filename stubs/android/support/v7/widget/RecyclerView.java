// Stand-in for the support library's RecyclerView: a ScrollView over one vertical column into which
// the layout manager puts a row for every item of the adapter (rows are not recycled).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView {

	public static final int NO_POSITION = -1;

	final LinearLayout rows;
	private Adapter adapter;
	private LayoutManager layoutManager;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LayoutManager layout) {
		layoutManager = layout;
		layout.recyclerView = this;
		fill();
	}

	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			this.adapter.recyclerView = null;
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.recyclerView = this;
		}
		fill();
	}

	public Adapter getAdapter() {
		return adapter;
	}

	@SuppressWarnings("unchecked")
	void fill() {
		rows.removeAllViews();
		if (adapter == null || layoutManager == null) {
			return;
		}
		// Makes and binds a holder for every item at once, never reuses one, and always passes
		// view type 0, whereas the real RecyclerView binds only rows near the screen and asks the
		// adapter for each view type.
		for (int i = 0, n = adapter.getItemCount(); i < n; i++) {
			ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
			holder.position = i;
			adapter.onBindViewHolder(holder, i);
			rows.addView(holder.itemView);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (layoutManager != null) {
			layoutManager.onLayoutDone();
		}
	}

	public abstract static class Adapter<VH extends ViewHolder> {

		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public final void notifyDataSetChanged() {
			if (recyclerView != null) {
				recyclerView.fill();
			}
		}
	}

	public abstract static class ViewHolder {

		public final View itemView;
		int position = NO_POSITION;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		public final int getAdapterPosition() {
			return position;
		}
	}

	public abstract static class LayoutManager {

		RecyclerView recyclerView;

		void onLayoutDone() {
		}
	}
}
