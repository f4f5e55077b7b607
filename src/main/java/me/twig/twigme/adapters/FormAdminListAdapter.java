/*
 * Shows form admin rows where a row is either an add button or an admin label with a remove
 * button. Which layout is visible comes from the model's getIsAddAttachmentType flag. Clicks on
 * either button go to the single listener set with setCallback, with the row position and one of
 * the two static type strings. No model is changed here; the listener decides what Add and Remove
 * do.
 */
package me.twig.twigme.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.helpers.ContactsCompletionView;
import me.twig.twigme.models.FormAdminsModel;

public class FormAdminListAdapter extends ArrayAdapter<FormAdminsModel>
{
	private final Context context;
	private final ArrayList<FormAdminsModel> formAdminsModels;

	/**
	 * Optional; while it is null, clicks on add or remove are ignored.
	 */
	onCallFromFormsAdminsRow callback;

	/**
	 * Passed as the type argument to callFromAdapter so the listener can tell an add click from a
	 * remove click.
	 */
	public static String callFromAdapterAddClick = "Add";
	public static String callFromAdapterRemove = "Remove";

	public void setCallback(onCallFromFormsAdminsRow listener)
	{
		callback = listener;
	}

	public FormAdminListAdapter(Context context, ArrayList<FormAdminsModel> formAdminsModels)
	{
		super(context, R.layout.adapter_form_admin_list, formAdminsModels);

		this.context = context;
		this.formAdminsModels = formAdminsModels;
	}

	private class ViewHolder
	{
		TextView txtLabel;
		LinearLayout layAddAdmins, layDetails;
		ContactsCompletionView multiAutoCompleteAdmin;
		Button btnRemoveAttachment;
		ProgressBar prgsMultiAutoComplete;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewHolder holder = null;

		if(convertView == null)
		{
			holder = new ViewHolder();

			convertView = layoutInflater.inflate(R.layout.adapter_form_admin_list, parent, false);

			holder.txtLabel = (TextView)convertView.findViewById(R.id.txtLabel);
			holder.multiAutoCompleteAdmin = (ContactsCompletionView)convertView.findViewById(R.id.multiAutoCompleteAdmin);
			holder.prgsMultiAutoComplete = (ProgressBar)convertView.findViewById(R.id.prgsMultiAutoComplete);
			holder.btnRemoveAttachment = (Button)convertView.findViewById(R.id.btnRemoveAttachment);
			holder.layAddAdmins = (LinearLayout)convertView.findViewById(R.id.layAddAdmins);
			holder.layDetails = (LinearLayout)convertView.findViewById(R.id.layDetails);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}

		FormAdminsModel formAdminsModel = formAdminsModels.get(position);

		// Every row contains both layouts, so toggling visibility lets a recycled view switch
		// between the add form and the detail form.
		if(formAdminsModel.getIsAddAttachmentType())
		{
			holder.layAddAdmins.setVisibility(View.VISIBLE);
			holder.layDetails.setVisibility(View.GONE);

			// The listener is replaced on each getView, so the position it reports is the one
			// captured for the current binding of this view.
			holder.layAddAdmins.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if(callback != null)
					{
						callback.callFromAdapter(position, callFromAdapterAddClick);
					}
				}
			});
		}
		else
		{
			holder.layAddAdmins.setVisibility(View.GONE);
			holder.layDetails.setVisibility(View.VISIBLE);

			holder.txtLabel.setText(formAdminsModel.getLabel());

			holder.btnRemoveAttachment.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if(callback != null)
					{
						callback.callFromAdapter(position, callFromAdapterRemove);
					}
				}
			});
		}

		return convertView;
	}

	/**
	 * Receives the clicked row's position together with callFromAdapterAddClick or
	 * callFromAdapterRemove.
	 */
	public interface onCallFromFormsAdminsRow
	{
		void callFromAdapter(int position, String type);
	}
}
