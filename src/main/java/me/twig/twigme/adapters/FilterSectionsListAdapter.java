/*
 * Renders each filter section as a list row whose look depends on the section's own selection flag
 * and on the flags of its child elements. getView inflates a row or reuses a recycled one, sets
 * the label, background colour and two marker icons from the FilterModel at that position, and
 * calls checkHasSomeSelectedFilter to decide the second marker. The holder is stored as the view's
 * tag at the end of every call, so a recycled row can reuse the views it already looked up.
 */
package me.twig.twigme.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.models.FilterElementsModel;
import me.twig.twigme.models.FilterModel;

public class FilterSectionsListAdapter extends ArrayAdapter<FilterModel>
{
	private final Context context;
	private final ArrayList<FilterModel> filterModels;
	/**
	 * Shared across calls; getView resets it at the start and fills it for the row being built, so
	 * it holds meaningful data only during one getView call.
	 */
	ViewHolder holder = null;

	public FilterSectionsListAdapter(Context context, ArrayList<FilterModel> filterModels)
	{
		super(context, R.layout.adapter_filter_list_sections, filterModels);

		this.context = context;
		this.filterModels = filterModels;
	}

	private class ViewHolder
	{
		LinearLayout linMain;
		TextView txtLabel;
		ImageView imgSelected, imgHasSomeSelectedFilter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		holder = null;

		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if(convertView == null)
		{
			convertView = layoutInflater.inflate(R.layout.adapter_filter_list_sections, parent, false);

			holder = new ViewHolder();
			holder.linMain = (LinearLayout)convertView.findViewById(R.id.linMain);
			holder.txtLabel = (TextView)convertView.findViewById(R.id.txtLabel);
			holder.imgHasSomeSelectedFilter = (ImageView)convertView.findViewById(R.id.imgHasSomeSelectedFilter);
			holder.imgSelected = (ImageView)convertView.findViewById(R.id.imgSelected);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}

		FilterModel filterModel = filterModels.get(position);

		holder.txtLabel.setText(filterModel.getLabel());

		// A selected section gets the dark background and the check icon, and the
		// partial-selection marker is hidden because the section itself is chosen.
		if(filterModel.getSelect())
		{
			holder.linMain.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
			holder.imgSelected.setVisibility(View.VISIBLE);
			holder.imgHasSomeSelectedFilter.setVisibility(View.GONE);
		}
		else
		{
			holder.linMain.setBackgroundColor(ContextCompat.getColor(context, R.color.md_grey_400));
			holder.imgSelected.setVisibility(View.GONE);
			// Hidden first so that a recycled row which showed the marker before does not keep it
			// when none of this section's elements is selected.
			holder.imgHasSomeSelectedFilter.setVisibility(View.GONE);

			if(checkHasSomeSelectedFilter(filterModel))
			{
				holder.imgHasSomeSelectedFilter.setVisibility(View.VISIBLE);
			}
		}

		convertView.setTag(holder);

		return convertView;
	}

	/**
	 * Stops at the first selected element; for example, flags false, true, false return true at
	 * index 1. An empty element list returns false.
	 */
	private boolean checkHasSomeSelectedFilter(FilterModel filterModel)
	{
		boolean hasSomeSelectedFilter = false;

		ArrayList<FilterElementsModel> filterElementsModelArrayList = filterModel.getFilterElements();

		for(int cnt = 0; cnt < filterElementsModelArrayList.size(); cnt++)
		{
			if(filterElementsModelArrayList.get(cnt).getSelect())
			{
				hasSomeSelectedFilter = true;
				break;
			}
		}

		return hasSomeSelectedFilter;
	}
}
