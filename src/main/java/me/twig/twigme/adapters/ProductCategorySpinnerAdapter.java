/*
 * Binds ProductCategoryModel entries to a spinner, showing each category's display name in
 * txt_product_category_name inside a layout given by the caller. getView and getDropDownView share
 * getCustomView. Each row keeps its TextView in a SpinnerHolder tag, so recycled rows skip the
 * lookup.
 */
package me.twig.twigme.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.models.ProductCategoryModel;

public class ProductCategorySpinnerAdapter extends ArrayAdapter<ProductCategoryModel> {

	/**
	 * This must be an Activity, because it is cast to one to get the inflater when a row is
	 * created.
	 */
	Context context;
	int layoutResID;
	List<ProductCategoryModel> productCategoryModels;

	public ProductCategorySpinnerAdapter(Context context, int layoutResourceId,
			int textViewResourceId, List<ProductCategoryModel> objects) {
		super(context, layoutResourceId, textViewResourceId, objects);
		this.context = context;
		this.layoutResID = layoutResourceId;
		this.productCategoryModels = objects;
	}

	/**
	 * Both constructors draw rows the same way, because getView and getDropDownView are overridden
	 * and never use the superclass's text view lookup.
	 */
	public ProductCategorySpinnerAdapter(Context context, int layoutResourceId,
			List<ProductCategoryModel> objects) {
		super(context, layoutResourceId, objects);
		this.context = context;
		this.layoutResID = layoutResourceId;
		this.productCategoryModels = objects;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		return getCustomView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	public View getCustomView(int position, View convertView, ViewGroup parent) {

		
		View row = convertView;
		SpinnerHolder holder;

		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResID, parent, false);

			
			holder = new SpinnerHolder();
			holder.txt_product_category_name = (TextView) row
					.findViewById(R.id.txt_product_category_name);

			row.setTag(holder);
		} else {
			// A recycled row carries the holder that this method attached when it inflated the
			// row.
			holder = (SpinnerHolder) row.getTag();
		}

		ProductCategoryModel data = productCategoryModels.get(position);
		holder.txt_product_category_name.setText(data.getDisplay_name());
		return row;
	}


	private static class SpinnerHolder {

		TextView txt_product_category_name;
	}
}
