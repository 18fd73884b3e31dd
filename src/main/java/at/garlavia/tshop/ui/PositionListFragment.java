/*
 * Drives the checkout screen, which has a grid of stock buttons, a number pad and the cart list
 * with subtotal, discount, tax and total. A tap on a category button swaps the grid adapter to
 * that category. A tap on a product, or a product picked elsewhere and passed through the Model's
 * product-selected listener, goes to AddProduct, which uses any digits typed on the pad as the
 * quantity. The typed command buffer and the cart positions both live in the Model; this fragment
 * copies the positions into a fresh adapter and sums them. Listeners are registered in
 * onCreateView and onResume and removed in onDestroyView.
 */
package at.garlavia.tshop.ui;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.garlavia.tshop.R;
import at.garlavia.tshop.model.InvoicePositionActive;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.Product;
import at.garlavia.tshop.model.StockCategory;
import at.garlavia.tshop.model.StockItem;

import com.dynatrace.android.callback.Callback;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;

public class PositionListFragment extends Fragment implements
		CartListView.DataChangedListener, StockItemClickedListener, View.OnClickListener,
		Model.TableSelectionListener {

	private CartListView					clv;
	private StockSelectorView				siv;
	private NumberBlockView					nb;
	private LinearLayout					cartListArea;
	private TextView						totalView;
	private TextView						taxView;
	private TextView						discountView;
	private TextView						subtotalView;
	private MediaPlayer						mMediaplayer;

	/**
	 * Forwards the Model's cart events to this fragment. It is kept in a field so the same
	 * instance can be removed in onDestroyView.
	 */
	private Model.CartListChangedListener	cartListener	= new Model.CartListChangedListener() {
																@Override
																public void positionDeleted(
																		int index) {
																	positionDelete(index);
																}

																@Override
																public void cartChanged() {
																	updateCartList();
																}
															};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.position_list_view, container,
				false);

		clv = (CartListView) view.findViewById(R.id.cartListView);
		clv.setDataChangedListener(this);
		siv = (StockSelectorView) view.findViewById(R.id.productGridView);
		siv.addStockItemClickedListener(this);
		nb = (NumberBlockView) view.findViewById(R.id.cmdsGridView);
		nb.addOnClickListener(this);
		cartListArea = (LinearLayout) view.findViewById(R.id.cartListArea);

		totalView = (TextView) view.findViewById(R.id.totalText);
		taxView = (TextView) view.findViewById(R.id.taxText);
		discountView = (TextView) view.findViewById(R.id.discountText);
		subtotalView = (TextView) view.findViewById(R.id.subtotalText);

		// These zero amounts show until onResume calls updateTotal. Here the currency symbol
		// follows with no space, while updateTotal puts a space before it.
		NumberFormat formatter = Model.getInstance().getSettings()
				.getNumberFormatter();
		subtotalView.setText(formatter.format(0));
		discountView.setText(formatter.format(0));
		taxView.setText(formatter.format(0));
		totalView.setText(formatter.format(0)
				+ Model.getInstance().getSettings().getCurrencySymbol());

		// Both are removed in onDestroyView, so the Model stops calling into views that no longer
		// exist.
		Model.getInstance().addTableSelectionListener(this);
		Model.getInstance().addCartListChangedListener(cartListener);

		return view;
	}

	/**
	 * Opens beep.mp3 from the app assets and plays it once, and the completion listener stops and
	 * releases the player. Any exception is only printed.
	 */
	protected void playBeep() {
		AssetFileDescriptor afd;
		try {
			afd = getActivity().getAssets().openFd("beep.mp3");

			mMediaplayer = new MediaPlayer();
			mMediaplayer.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
			// The descriptor may be closed once setDataSource has taken its offset and length.
			afd.close();
			mMediaplayer.prepare();
			mMediaplayer.start();
			mMediaplayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mMediaPlayer) {
							mMediaPlayer.stop();
							mMediaPlayer.release();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Model.getInstance().removeCartListChangedListener(cartListener);
		// Empties the Model's single product-selected slot that onResume filled.
		Model.getInstance().setProductSelectedListener(null);
		Model.getInstance().removeTableSelectionListener(this);
	}

	@Override
	public void onResume() {
		showPositions();

		// The Model holds one product-selected listener, so this replaces any earlier one,
		// such as the restock screen's, each time the cashier comes back.
		// onDestroyView sets it back to null.
		Model.getInstance().setProductSelectedListener(
				new Model.ProductSelectedListener() {
					@Override
					public void productSelected(Product p) {
						AddProduct(p);
					}
				});

		// Width and height are the full display size in pixels. The column count is how many stock
		// buttons of the dimension's width fit; for example, 1280 px with 160 px buttons gives 8
		// columns.
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		int numColumns = (int) (width / getResources().getDimension(
				R.dimen.stock_button_width));
		siv.setNumColumns(numColumns);

		ViewGroup.LayoutParams lp = cartListArea.getLayoutParams();
		// The cart area takes 40% of the screen height, with a floor of 150 px. An 800 px screen
		// gives 320; a 300 px screen gives 120, which is raised to 150.
		lp.height = (int) (height * 0.4);
		if (lp.height < 150) {
			lp.height = 150;
		}
		cartListArea.setLayoutParams(lp);

		// A fresh adapter on the root category undoes any category drill-down. Listeners live on
		// the adapter, so this fragment registers again after every setAdapter.
		siv.setAdapter(new StockSelectionButtonAdapter(getActivity()
				.getBaseContext(), Model.getInstance().getRootCategory(), true));
		siv.addStockItemClickedListener(this);
		((StockSelectionButtonAdapter) siv.getAdapter()).notifyDataSetChanged();

		updateTotal();

		super.onResume();
	}

	/**
	 * Both Model cart callbacks rebuild the whole list rather than patching it.
	 */
	public void positionDelete(int index) {
		showPositions();
	}

	public void updateCartList() {
		showPositions();
	}

	/**
	 * Builds a new CartListAdapter over a copy of the Model's current positions, then refreshes
	 * the totals.
	 */
	private void showPositions() {
		final ArrayList<InvoicePositionActive> tmpList = new ArrayList<InvoicePositionActive>();
		for (InvoicePositionActive p : Model.getInstance().getPositions()) {
			tmpList.add(p);
		}

		final CartListAdapter aa = new CartListAdapter(getActivity(), tmpList);

		clv.setAdapter(aa);
		clv.setDataChangedListener(this);
		aa.notifyDataSetChanged();
		clv.invalidateViews();
		updateTotal();
	}

	/**
	 * Sums tax, discount, total and subtotal over the Model's positions, not the adapter's copy.
	 * Discount is shown with a leading minus, and the total with a space and the currency symbol.
	 * With no positions, all four show zero.
	 */
	protected void updateTotal() {
		NumberFormat f = Model.getInstance().getSettings()
				.getNumberFormatter();
		BigDecimal tax = new BigDecimal(0);
		BigDecimal discount = new BigDecimal(0);
		BigDecimal total = new BigDecimal(0);
		BigDecimal subtotal = new BigDecimal(0);
		ArrayList<InvoicePositionActive> positions = Model.getInstance()
				.getPositions();
		for (int i = 0; i < positions.size(); i++) {
			tax = tax.add(positions.get(i).getTax());
			discount = discount.add(positions.get(i).getDiscount());
			total = total.add(positions.get(i).getTotal());
			subtotal = subtotal.add(positions.get(i).getSubtotal());
		}

		subtotalView.setText(f.format(subtotal));
		discountView.setText("-" + f.format(discount));
		taxView.setText(f.format(tax));
		totalView.setText(f.format(total) + " "
				+ Model.getInstance().getSettings().getCurrencySymbol());
		// The typed-amount view is looked up through the activity and may be absent, so it is
		// cleared only when found and the shared buffer is empty.
		if (Model.getInstance().getWorkingCmd() != null
				&& Model.getInstance().getWorkingCmd().length() == 0) {
			// check with empty command
			TextView amountText = (TextView) getActivity().findViewById(
					R.id.typedAmount);
			if (amountText != null) {
				amountText.setText("");
			}
		}
	}

	/**
	 * Handles each number-pad button by its label. C empties the Model's command buffer, and any
	 * other label is appended to it, so pressing 2 then 5 builds 25. The typed-amount view then
	 * mirrors the buffer.
	 */
	@Override
	public void onClick(View v) {
		Callback.onClick_ENTER(v);
		String t = ((Button) v).getText().toString();
		if (t.equals("C")) {
			Model.getInstance().getWorkingCmd()
					.delete(0, Model.getInstance().getWorkingCmd().length());
		} else {
			Model.getInstance().getWorkingCmd().append(t);
		}

		TextView amountText = (TextView) getActivity().findViewById(
				R.id.typedAmount);
		if (amountText != null && Model.getInstance().getWorkingCmd() != null) {
			amountText.setText(Model.getInstance().getWorkingCmd());
		}
		Callback.onClick_EXIT();
	}

	@Override
	public void clicked(final StockItem si) {
		if (si instanceof StockCategory) {
			siv.setAdapter(new StockSelectionButtonAdapter(getActivity()
					.getBaseContext(), (StockCategory) si, true));
			siv.addStockItemClickedListener(this);
			((StockSelectionButtonAdapter) siv.getAdapter())
					.notifyDataSetChanged();
		} else {
			AddProduct((Product) si);
		}
	}

	/**
	 * Adds one cart position for the product and ignores null. Text in the command buffer is
	 * parsed as the quantity, such as 3 or 2.5. If the text is not a number, the quantity stays 1.
	 * With an empty buffer, the quantity is 1.
	 */
	public void AddProduct(Product p) {
		if (p != null) {
			if (Model.getInstance().getWorkingCmd().length() > 0) {
				BigDecimal a = new BigDecimal("1");
				try {
					a = new BigDecimal(Model.getInstance().getWorkingCmd()
							.toString());
				} catch (NumberFormatException nfe) {
				}

				// The new position's tax handling follows the US tax mode setting.
				Model.getInstance()
						.addNewInvoicePosition(
								new InvoicePositionActive(p, a, Model
										.getInstance().getSettings()
										.isUSTaxMode()));

				// Clearing the buffer and display after use means the next product tap falls back
				// to a quantity of 1.
				Model.getInstance().getWorkingCmd()
						.delete(0, Model.getInstance().getWorkingCmd().length());

				((TextView) getActivity().findViewById(R.id.typedAmount))
						.setText("");
			} else {
				Model.getInstance()
						.addNewInvoicePosition(
								new InvoicePositionActive(p, new BigDecimal(
										"1"), Model.getInstance().getSettings()
										.isUSTaxMode()));
			}
			((CartListAdapter) clv.getAdapter()).notifyDataSetChanged();
			updateTotal();
		}
	}

	@Override
	public void dataChanged(int position) {
		if (siv != null && siv.getAdapter() != null) {
			((StockSelectionButtonAdapter) siv.getAdapter())
					.notifyDataSetChanged();
		}
		if (clv != null && clv.getAdapter() != null) {
			((CartListAdapter) clv.getAdapter()).notifyDataSetChanged();
		}
		updateTotal();
	}

	@Override
	public void tableSelected(int index) {
		showPositions();
	}
}
