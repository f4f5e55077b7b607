/*
 * Binds editable admin rows in a RecyclerView; each row has a label field and a token field that
 * searches users and groups on a server as the user types. Non-blank label edits, picked
 * suggestions and removed tokens are written back into the shared formAdminsModels list, while
 * remove clicks go out through the callback. A search runs from the search watcher, which stores
 * url, method and a request body with searchQuery on the holder, through a runnable delayed one
 * second that calls TwigmeAPI.fetch, to a success handler that fills the dropdown. add, remove,
 * clear and removeAll keep cardsHashMap, which supplies the ids returned by getItemId, in step
 * with the list.
 */
package me.twig.twigme.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.ContactsCompletionView;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.FormAdminsModel;
import me.twig.twigme.models.SearchSuggestionModel;
import me.twig.twigme.models.UserAndUserGroupDetails;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormAdminRecyclerAdapter extends RecyclerView.Adapter<FormAdminRecyclerAdapter.MyViewHolder>
{
	private final ArrayList<FormAdminsModel> formAdminsModels;
	private Context context;
	private Activity thisActivity;

	FormAdminRecyclerAdapter.onCallFromFormsAdminsRow callback;

	public static String callFromAdapterAddClick = "Add";
	public static String callFromAdapterRemove = "Remove";

	/**
	 * Maps each model object to the position it was inserted at by add; getItemId returns that
	 * value as the row's id.
	 */
	public final HashMap<Object, Long> cardsHashMap = new HashMap<>();

	public void setCallback(FormAdminRecyclerAdapter.onCallFromFormsAdminsRow listener)
	{
		callback = listener;
	}

	/**
	 * Holds one row's views plus its search state; the label watcher is attached once here, while
	 * the search listeners are replaced on every bind.
	 */
	public class MyViewHolder extends RecyclerView.ViewHolder
	{
		public EditText txtLabel;
		public ContactsCompletionView multiAutoCompleteAdmin;
		public ProgressBar prgsMultiAutoComplete;
		public Button btnRemoveAdmins;
		public LinearLayout layDetails;

		/**
		 * Set while a delayed search is pending, and cleared when the runnable starts or when the
		 * query becomes too short.
		 */
		public boolean isTyping = false;
		/**
		 * Request parameters stored by the search watcher and read later by the delayed runnable,
		 * so a request sends the last query typed before the pause.
		 */
		private String url, method;
		private JSONObject jsonObject;
		private TextWatcher searchWatcher;

		/**
		 * Set just before a bind writes the label, so the label watcher skips that change.
		 */
		public boolean isSetInitialText;
		public boolean isSetMultiTextInitial;
		public boolean isClearMultiTextInitial;

		/**
		 * Keyed by the token field's view id; holds the latest full server response for that field
		 * and replaces any earlier one.
		 */
		private HashMap<Integer, JSONObject> multiAutoCompleteTextViewMapping = new HashMap<>();

		public MyViewHolder(View view)
		{
			super(view);

			txtLabel = (EditText)view.findViewById(R.id.txtLabel);
			multiAutoCompleteAdmin = (ContactsCompletionView)view.findViewById(R.id.multiAutoCompleteAdmin);
			prgsMultiAutoComplete = (ProgressBar)view.findViewById(R.id.prgsMultiAutoComplete);
			btnRemoveAdmins = (Button)view.findViewById(R.id.btnRemoveAdmins);
			layDetails = (LinearLayout)view.findViewById(R.id.layDetails);

			txtLabel.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
				{

				}

				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
				{

				}

				@Override
				public void afterTextChanged(Editable editable)
				{
					// The first change after binding comes from setText and is not user input
					if(isSetInitialText)
					{
						isSetInitialText = false;
					}
					else
					{
						// Blank text is not written, so emptying the field leaves the model's
						// previous label in place.
						if(editable.toString().trim().length() > 0)
						{
							// The adapter position is read at edit time, so edits go to whatever
							// model this holder shows now.
							int pos = getAdapterPosition();

							if(pos != RecyclerView.NO_POSITION)
							{

								FormAdminsModel formAdminsModel = formAdminsModels.get(pos);

								formAdminsModel.setLabel(editable.toString());

								formAdminsModels.set(pos, formAdminsModel);
							}
						}
					}
				}
			});

			// Plain multi-line text with no keyboard suggestions, so the field can show the chosen
			// tokens alongside the typed query.
			multiAutoCompleteAdmin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			multiAutoCompleteAdmin.setTextSize(14);

			// With duplicates and collapse both off, every chosen token stays visible in the
			// field.
			multiAutoCompleteAdmin.allowDuplicates(false);
			multiAutoCompleteAdmin.allowCollapse(false);

			multiAutoCompleteAdmin.setHint(context.getString(R.string.formAdminSearchTypeToSearchHint));
			// Tapping a token does nothing until search results arrive; the success handler then
			// switches the style to Select.
			multiAutoCompleteAdmin.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.None);
		}
	}

	public FormAdminRecyclerAdapter(ArrayList<FormAdminsModel> formAdminsModels, Context context, Activity activity)
	{
		this.formAdminsModels = formAdminsModels;
		this.context = context;
		thisActivity = activity;
	}

	/**
	 * A position of -1 appends; with three items the model goes to index 3. The insert position
	 * becomes the model's id, and the ids of later rows are not shifted.
	 */
	public void add(FormAdminsModel m, int position)
	{
		if(position == -1)
		{
			position = getItemCount();
		}

		formAdminsModels.add(position, m);
		cardsHashMap.put(m, (long)position);
		notifyItemInserted(position);
	}

	public FormAdminsModel getItem(int position)
	{
		return formAdminsModels.get(position);
	}

	/**
	 * The id is looked up by model object, so it follows the model rather than its current index.
	 */
	@Override
	public long getItemId(int position)
	{
		Object currentSection = formAdminsModels.get(position);
		return cardsHashMap.get(currentSection);
	}

	/**
	 * The size is read before clearing because notifyItemRangeRemoved needs the old count.
	 */
	public void clear()
	{
		int size = formAdminsModels.size();
		cardsHashMap.clear();
		// The id map and the backing list are both emptied.
		formAdminsModels.clear();
		notifyItemRangeRemoved(0, size);
	}

	/**
	 * Positions at or past the end do nothing.
	 */
	public void remove(int pos)
	{
		if(pos < getItemCount())
		{
			FormAdminsModel m = formAdminsModels.get(pos);
			cardsHashMap.remove(m);
			formAdminsModels.remove(pos);
			notifyItemRemoved(pos);
		}
	}

	/**
	 * Removes from the last index downward so that the lower indexes stay valid, and each removal
	 * gets its own notification.
	 */
	public void removeAll()
	{
		for(int pos = formAdminsModels.size() - 1; pos >= 0; pos--)
		{
			FormAdminsModel object = formAdminsModels.get(pos);
			cardsHashMap.remove(object);
			formAdminsModels.remove(pos);
			notifyItemRemoved(pos);
		}
	}

	@Override
	public void onBindViewHolder(final MyViewHolder holder, final int position)
	{
		// The model captured here is used by the token-removal listener, while the other listeners
		// re-read the model at the holder's current position.
		final FormAdminsModel formAdminsModel = formAdminsModels.get(position);

		holder.layDetails.setVisibility(View.VISIBLE);

		// Must be set before the setText calls below so the label watcher treats the bind's text
		// as not typed by the user.
		holder.isSetInitialText = true;

		if(formAdminsModel.getLabel() != null && formAdminsModel.getLabel().trim().length() > 0)
		{
			holder.txtLabel.setText(formAdminsModel.getLabel());
		}
		else
		{
			holder.txtLabel.setText("");
		}

		// Tags are rewritten on every bind; the watchers read the holder's adapter position to find
		// the current row.
		holder.txtLabel.setTag(position);

		holder.multiAutoCompleteAdmin.setTag(position);

		holder.isSetMultiTextInitial = true;
		holder.isClearMultiTextInitial = true;

		ArrayList<UserAndUserGroupDetails> userAndUserGroupDetailsArrayList = formAdminsModel.getUserAndUserGroupDetails();

		// The previous row's listener is detached so clearing its tokens leaves its model as it is.
		holder.multiAutoCompleteAdmin.setTokenListener(null);
		// Clears the tokens left from the previous row before this row's admins are added.
		holder.multiAutoCompleteAdmin.setText("");

		if(userAndUserGroupDetailsArrayList != null && userAndUserGroupDetailsArrayList.size() > 0)
		{
			// Any equal tokens are removed first and then each stored admin is added, so the
			// tokens are rebuilt from the model's list.
			for(int cnt = 0; cnt < userAndUserGroupDetailsArrayList.size(); cnt++)
			{
				UserAndUserGroupDetails userAndUserGroupDetails = userAndUserGroupDetailsArrayList.get(cnt);
				SearchSuggestionModel searchSuggestionModel = new SearchSuggestionModel(userAndUserGroupDetails.getTitle(), userAndUserGroupDetails.getSubtitle(), userAndUserGroupDetails.getImgurl(), userAndUserGroupDetails.getSelect(), userAndUserGroupDetails.getType());
				holder.multiAutoCompleteAdmin.removeObject(searchSuggestionModel);
			}

			for(int cnt = 0; cnt < userAndUserGroupDetailsArrayList.size(); cnt++)
			{
				UserAndUserGroupDetails userAndUserGroupDetails = userAndUserGroupDetailsArrayList.get(cnt);
				SearchSuggestionModel searchSuggestionModel = new SearchSuggestionModel(userAndUserGroupDetails.getTitle(), userAndUserGroupDetails.getSubtitle(), userAndUserGroupDetails.getImgurl(), userAndUserGroupDetails.getSelect(), userAndUserGroupDetails.getType());
				holder.multiAutoCompleteAdmin.addObject(searchSuggestionModel);
			}
		}
		else
		{
			holder.multiAutoCompleteAdmin.setText("");
		}

		holder.btnRemoveAdmins.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The position is read at click time so a row that has moved reports its current
				// index; a holder with no position reports nothing.
				int pos = holder.getAdapterPosition();

				if(callback != null && pos != RecyclerView.NO_POSITION)
				{
					callback.callFromAdapter(pos, callFromAdapterRemove);
				}
			}
		});

		try
		{
			// A new handler, runnable and listeners are created on each bind; the watcher from the
			// previous bind is removed before the new one is added.
			final Handler timeoutHandler = new Handler();

			// Runs one second after the last qualifying keystroke; each newer keystroke cancels it
			// through removeCallbacks, so only the final pause sends a request.
			final Runnable typingTimeout = new Runnable()
			{
				@Override
				public void run()
				{
					holder.isTyping = false;

					holder.prgsMultiAutoComplete.setVisibility(View.VISIBLE);

					// Sends the url, method and body that the watcher last stored on the holder.
					TwigmeAPI.fetch(context, holder.url, holder.method, holder.jsonObject.toString(), true, new TwigmeAPI.IAPICallback()
					{
						@Override
						public void success(TwigmeAPI.CallResult result)
						{
							try
							{
								List<SearchSuggestionModel> searchSuggestionModelArrayList = new ArrayList<>();

								// Expects data.elements to be an array of objects with title,
								// subtitle, imgurl, select and type; a missing key throws into the
								// catch, and then no dropdown is shown.
								JSONObject serverResponse = new JSONObject(result.getResponseText());
								JSONObject dataJsonObject = serverResponse.getJSONObject("data");
								JSONArray elements = dataJsonObject.getJSONArray("elements");

								for(int cnt = 0; cnt < elements.length(); cnt++)
								{
									JSONObject element = elements.getJSONObject(cnt);

									String title = element.getString("title");
									String subtitle = element.getString("subtitle");
									String imgurl = element.getString("imgurl");
									String select = element.getString("select");
									String type = element.getString("type");

									SearchSuggestionModel suggestionModel = new SearchSuggestionModel(title, subtitle, imgurl, select, type);
									searchSuggestionModelArrayList.add(suggestionModel);
								}

								if(holder.multiAutoCompleteTextViewMapping.containsKey(holder.multiAutoCompleteAdmin.getId()))
								{
									holder.multiAutoCompleteTextViewMapping.remove(holder.multiAutoCompleteAdmin.getId());
								}

								holder.multiAutoCompleteTextViewMapping.put(holder.multiAutoCompleteAdmin.getId(), serverResponse);

								// A fresh adapter for each response replaces the earlier
								// suggestions.
								AutoCompleteTextViewAdapter adapter = new AutoCompleteTextViewAdapter(context, android.R.layout.simple_dropdown_item_1line, android.R.id.text1, searchSuggestionModelArrayList);
								holder.multiAutoCompleteAdmin.setAdapter(adapter);
								holder.multiAutoCompleteAdmin.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);

								if(!holder.multiAutoCompleteAdmin.isPopupShowing())
								{
									holder.multiAutoCompleteAdmin.showDropDown();
								}

								// The keyboard is hidden once the dropdown is open, so the
								// suggestions are not covered.
								InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

								imm.hideSoftInputFromWindow(holder.multiAutoCompleteAdmin.getWindowToken(), 0);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}

							// Reached after both the parse path and the catch, so the spinner is
							// hidden either way.
							holder.prgsMultiAutoComplete.setVisibility(View.GONE);
						}

						@Override
						public void failure(TwigmeAPI.CallResult result)
						{
							holder.prgsMultiAutoComplete.setVisibility(View.GONE);

							Utils.showToast(context, result.getFailureMessage() + "");
						}
					});
				}
			};

			// Without this removal, each rebind would stack another watcher on the reused field
			// and send several searches per keystroke.
			if(holder.searchWatcher != null)
			{
				holder.multiAutoCompleteAdmin.removeTextChangedListener(holder.searchWatcher);
			}

			holder.searchWatcher = new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					String temp = s.toString();

					// Every text change first cancels the pending search; a new one is scheduled
					// only for a long enough query.
					timeoutHandler.removeCallbacks(typingTimeout);

					if(temp.trim().length() > 1)
					{
						// Take the text after the last comma as the search query
						String temp2 = new StringBuilder(temp).reverse().toString().trim();

						// Reversing lets indexOf find the last comma. For "alice, bob" the
						// reversed text is "bob ,ecila", the comma is at index 4, the substring is
						// "bob ", and reversing and trimming below give "bob".
						int index2 = temp2.indexOf(",");

						if(index2 != -1)
						{
							temp2 = temp2.substring(0, index2);
						}

						String str = temp2;

						// A one-character remainder is not reversed and then fails the length
						// check below, so a query needs at least two characters.
						if(str.length() > 1)
						{
							str = new StringBuilder(str).reverse().toString().trim();
						}

						timeoutHandler.removeCallbacks(typingTimeout);

						if(str.trim().length() > 1)
						{
							try
							{
								// The request is built from the model at the current position: its
								// jsondata parsed as the body, or an empty object when jsondata is
								// blank, plus searchQuery.
								int pos = holder.getAdapterPosition();

								holder.url = formAdminsModels.get(pos).getUrl();
								holder.method = formAdminsModels.get(pos).getMethod();

								holder.jsonObject = (formAdminsModels.get(pos).getJsondata().trim().length() > 0) ? new JSONObject(formAdminsModels.get(pos).getJsondata()) : new JSONObject();
								holder.jsonObject.put("searchQuery", str);

								// Typing again within the second cancels this and schedules a new
								// one, so the timer restarts on each keystroke.
								timeoutHandler.postDelayed(typingTimeout, 1000);

								if(!holder.isTyping)
								{
									holder.isTyping = true;
								}
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					else
					{
						// Text with at most one non-space character restores the hint and resets
						// the typing state; the pending search was already cancelled above.
						holder.multiAutoCompleteAdmin.setHint(context.getString(R.string.formAdminSearchTypeToSearchHint));

						holder.isTyping = false;
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{

				}

				@Override
				public void afterTextChanged(Editable s)
				{

				}
			};

			holder.multiAutoCompleteAdmin.addTextChangedListener(holder.searchWatcher);

			// Only token removal changes the model here; additions are recorded by the item click
			// listener.
			holder.multiAutoCompleteAdmin.setTokenListener(new TokenCompleteTextView.TokenListener<SearchSuggestionModel>()
			{
				@Override
				public void onTokenAdded(SearchSuggestionModel token)
				{
					Log.e("TwigMe", "Token added=" + token.getTitle().toString());
				}

				@Override
				public void onTokenRemoved(SearchSuggestionModel token)
				{
					Log.e("TwigMe", "Token removed=" + token.getTitle().toString());

					// Works on the model captured at bind time, matches on select, type and title,
					// and removes only the first match.
					ArrayList<UserAndUserGroupDetails> userAndUserGroupDetails = formAdminsModel.getUserAndUserGroupDetails();

					boolean found = false;

					for(int cnt = 0; cnt < userAndUserGroupDetails.size(); cnt++)
					{
						UserAndUserGroupDetails userAndUserGroupDetails1 = userAndUserGroupDetails.get(cnt);

						if(userAndUserGroupDetails1.getSelect().equals(token.getSelect()) && userAndUserGroupDetails1.getType().equals(token.getType()) && userAndUserGroupDetails1.getTitle().equals(token.getTitle()))
						{
							found = true;
							userAndUserGroupDetails.remove(cnt);
							break;
						}
					}

					if(found)
					{
						formAdminsModel.setUserAndUserGroupDetails(userAndUserGroupDetails);
						// Writes back at the holder's current position.
						int pos = holder.getAdapterPosition();

						if(pos != RecyclerView.NO_POSITION)
						{
							formAdminsModels.set(pos, formAdminsModel);
						}
					}
				}
			});

			holder.multiAutoCompleteAdmin.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
				{
					// The picked suggestion is added to the model's admins unless an entry with
					// the same select, type and title is already there.
					SearchSuggestionModel searchSuggestionModel = (SearchSuggestionModel)adapterView.getAdapter().getItem(i);

					int pos = holder.getAdapterPosition();

					if(pos == RecyclerView.NO_POSITION)
					{
						return;
					}

					FormAdminsModel formAdminsModel = formAdminsModels.get(pos);

					ArrayList<UserAndUserGroupDetails> userAndUserGroupDetails = formAdminsModel.getUserAndUserGroupDetails();

					boolean found = false;

					for(UserAndUserGroupDetails userAndUserGroupDetails1 : userAndUserGroupDetails)
					{
						if(userAndUserGroupDetails1.getSelect().equals(searchSuggestionModel.getSelect()) && userAndUserGroupDetails1.getType().equals(searchSuggestionModel.getType()) && userAndUserGroupDetails1.getTitle().equals(searchSuggestionModel.getTitle()))
						{
							found = true;
							break;
						}
					}

					if(!found)
					{
						UserAndUserGroupDetails userAndUserGroupDetails1 = new UserAndUserGroupDetails();
						userAndUserGroupDetails1.setTitle(searchSuggestionModel.getTitle());
						userAndUserGroupDetails1.setSubtitle(searchSuggestionModel.getSubtitle());
						userAndUserGroupDetails1.setImgurl(searchSuggestionModel.getImgurl());
						userAndUserGroupDetails1.setType(searchSuggestionModel.getType());
						userAndUserGroupDetails1.setSelect(searchSuggestionModel.getSelect());

						userAndUserGroupDetails = formAdminsModel.getUserAndUserGroupDetails();
						userAndUserGroupDetails.add(userAndUserGroupDetails1);
						formAdminsModel.setUserAndUserGroupDetails(userAndUserGroupDetails);

						formAdminsModels.set(pos, formAdminsModel);
					}
					else
					{
						// Already selected: drop the duplicate token
						holder.multiAutoCompleteAdmin.removeObject(searchSuggestionModel);
					}

					// Cancels any search still queued from text typed before the pick.
					timeoutHandler.removeCallbacks(typingTimeout);
				}
			});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public int getItemCount()
	{
		return formAdminsModels.size();
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Every row uses the same layout; listeners that depend on a row's data are attached in
		// onBindViewHolder.
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.adapter_form_admin_list, parent, false);

		return new MyViewHolder(itemView);
	}

	public interface onCallFromFormsAdminsRow
	{
		void callFromAdapter(int position, String type);
	}
}
