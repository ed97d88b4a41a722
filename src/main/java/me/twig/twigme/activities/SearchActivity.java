/*
 * Runs a search screen whose text box sits in the toolbar, with debounced autocomplete. The intent
 * extra "SEARCH_DATA" is parsed into a SearchActionModel that supplies the URLs, methods, JSON
 * templates and hint. Each edit cancels the pending typingTimeout; text longer than one trimmed
 * character rebuilds the request body and reschedules typingTimeout for 1000 ms. When it fires, it
 * fetches suggestions, fills lstSuggestion from data.elements and binds a new adapter. Tapping a
 * suggestion, the search icon or the keyboard's search action starts MainActivity with the SEARCH
 * action and url, method and jsondata extras.
 */
package me.twig.twigme.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import me.twig.twigme.R;
import me.twig.twigme.adapters.SearchRecyclerAdapter;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.CustomEditText;
import me.twig.twigme.helpers.DividerItemDecoration;
import me.twig.twigme.listeners.RecyclerItemClickListener;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.SearchActionModel;
import me.twig.twigme.models.SearchSuggestionModel;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {

	Toolbar toolbar;
	TextView toolbarTitle;
	TextView toolbarSubTitle;
	CustomEditText txt_search;
	ProgressBar progress_spinner;
	/**
	 * Holds the latest autocomplete request body. onTextChanged builds it and typingTimeout reads
	 * it when it runs.
	 */
	JSONObject jsonObject;
	String curr_context_Usertagid;
	private JSONObject search_json_data;
	private String search_method;
	private String search_url;
	RecyclerView lstSearchSuggestion;
	private SearchActionModel searchActionModel;
	SearchRecyclerAdapter searchRecyclerAdapter;
	private String auto_complete_url;
	private String auto_complete_method;
	private JSONObject auto_complete_json_data;
	private Runnable typingTimeout;
	private boolean isTyping = false;

	/**
	 * Shared by the adapter and the click listener; a tapped position indexes this list.
	 */
	List<SearchSuggestionModel> lstSuggestion = new ArrayList<>();

	/**
	 * The debounce delay, in milliseconds.
	 */
	private final int TYPING_TIMEOUT = 1000;
	/**
	 * Created without a Looper while the activity is being built, so posted runnables run on that
	 * thread's looper.
	 */
	private final Handler timeoutHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		toolbarSubTitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
		txt_search = (CustomEditText) toolbar.findViewById(R.id.txt_search);
		progress_spinner = (ProgressBar) toolbar.findViewById(R.id.progress_spinner);
		lstSearchSuggestion = (RecyclerView) findViewById(R.id.lstSearchSuggestion);

		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// This order matters: initializeParams sets searchActionModel, which the next two methods
		// read.
		initializeParams();
		initializeVariables();
		initializeView();
	}

	private void initializeParams() {

		Gson gson = new Gson();
		String json_search_data = getIntent().getStringExtra("SEARCH_DATA");
		searchActionModel = gson.fromJson(json_search_data, SearchActionModel.class);
		curr_context_Usertagid = getIntent().getStringExtra("CONTEXT_DATA_Usertagid");
	}

	private void initializeVariables() {

		if (searchActionModel != null) {
			auto_complete_url = searchActionModel.getAuto_complete_url();
			auto_complete_method = searchActionModel.getAuto_complete_method();

			search_url = searchActionModel.getSearch_url();
			search_method = searchActionModel.getSearch_method();
		}

		// Runs only after 1000 ms with no further edits, because every edit removes it first.
		typingTimeout = new Runnable() {
			public void run() {
				isTyping = false;
				progress_spinner.setVisibility(View.VISIBLE);

				// Reads the jsonObject field when the runnable runs, so the body holds the text as
				// of the last edit.
				TwigmeAPI.fetch(SearchActivity.this, auto_complete_url, auto_complete_method, jsonObject.toString(), true, new TwigmeAPI.IAPICallback() {
					@Override
					public void success(TwigmeAPI.CallResult callResult) {

						// This local shadows the field; reassigning it per element leaves the
						// request body untouched.
						JSONObject jsonObject;
						try {
							if (lstSuggestion == null) {
								lstSuggestion = new ArrayList<>();
							} else {
								lstSuggestion.clear();
							}

							jsonObject = new JSONObject(callResult.getResponseText());
							JSONArray jsonArray  = jsonObject.getJSONObject("data").getJSONArray("elements");
							for (int i=0; i<jsonArray.length(); i++) {
								jsonObject = jsonArray.getJSONObject(i);
								// getString throws if any key is missing. The loop then aborts
								// into the catch, which empties the list and refreshes the
								// adapter.
								String title = jsonObject.getString("title");
								String subtitle = jsonObject.getString("subtitle");
								String imgurl = jsonObject.getString("imgurl");
								String select = jsonObject.getString("select");
								String url = jsonObject.getString("url");
								String method = jsonObject.getString("method");
								String jsondata = jsonObject.getString("jsondata");

								SearchSuggestionModel model = new SearchSuggestionModel(title, subtitle, imgurl, select, url, method, jsondata);
								lstSuggestion.add(model);
							}
							// A new adapter is bound on each successful response.
							searchRecyclerAdapter = new SearchRecyclerAdapter(getApplicationContext(), lstSuggestion);
							lstSearchSuggestion.setAdapter(searchRecyclerAdapter);
						} catch (Exception ex) {
							ex.printStackTrace();
							lstSuggestion.clear();
							if (searchRecyclerAdapter != null) {
								searchRecyclerAdapter.notifyDataSetChanged();
							}
						}
						// The spinner is hidden on both the success and the parse-failure paths.
						progress_spinner.setVisibility(View.INVISIBLE);
					}

					@Override
					public void failure(TwigmeAPI.CallResult callResult) {
						progress_spinner.setVisibility(View.INVISIBLE);
						Utils.showToast(SearchActivity.this, callResult.getFailureMessage() + "");
					}
				});
			}
		};
	}

	private void initializeView() {

		try {
			// Puts the search icon on the right; tapping that RIGHT drawable runs performSearch.
			txt_search.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_action_search, 0);
			txt_search.setDrawableClickListener(new CustomEditText.DrawableClickListener() {
				@Override
				public void onClick(DrawablePosition target) {
					switch (target) {
						case RIGHT:
							performSearch(txt_search.getText().toString().trim());
							break;
					}
				}
			});

			txt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						performSearch(txt_search.getText().toString().trim());
						// Returning true consumes the search action; other editor actions fall
						// through to default handling.
						return true;
					}

					return false;
				}
			});

			if (searchActionModel.getSearch_hint() != null) {
				txt_search.setHint(searchActionModel.getSearch_hint());
			}

			txt_search.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

					String typedText  = s.toString();
					// Cancels any pending fetch on each change. For example, typing "cof" quickly
					// and then pausing sends one request, with "cof".
					timeoutHandler.removeCallbacks(typingTimeout);

					// "a" or " a " sends nothing; "ab" does. The untrimmed text is what goes into
					// searchQuery.
					if (typedText.trim().length() > 1) {
						try {
							// Rebuilt from the model's template on each edit, so an earlier query
							// never carries over.
							jsonObject = new JSONObject(searchActionModel.getAuto_complete_json_data());
							jsonObject.put("searchQuery", typedText);
							timeoutHandler.postDelayed(typingTimeout, TYPING_TIMEOUT);

							if (!isTyping) {
								isTyping = true;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else {
						isTyping = false;
					}
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

		} catch (Exception ex) {
			// Any setup failure above lands here, and the list setup below still runs.
			Log.e("TwigMe", "JSON syntax error");
		}

		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
		lstSearchSuggestion.setLayoutManager(mLayoutManager);
		lstSearchSuggestion.setItemAnimator(new DefaultItemAnimator());
		lstSearchSuggestion.addItemDecoration(new DividerItemDecoration(SearchActivity.this, 1));
		lstSearchSuggestion.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), lstSearchSuggestion, new RecyclerItemClickListener.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {

				// The position indexes lstSuggestion, the list the current adapter was built from.
				showResultOnSuggestionClick(lstSuggestion.get(position));
			}

			@Override
			public void onLongItemClick(View view, int position) {

			}
		}));
	}

	public void showResultOnSuggestionClick(SearchSuggestionModel suggestionModel) {
		// Opens results with the suggestion's own url, method and jsondata instead of the search
		// URL.
		Intent intent = new Intent(SearchActivity.this, MainActivity.class);
		intent.setAction("android.intent.action.SEARCH");
		intent.putExtra("url", suggestionModel.getUrl());
		intent.putExtra("method", suggestionModel.getMethod());
		intent.putExtra("jsondata",suggestionModel.getJsondata());
		intent.putExtra("expandToolbar",false );
		intent.putExtra("loginrequired",false);
		intent.putExtra("showSidebarMenu",true);
		intent.putExtra("showFloatingActionMenu",false);
		startActivity(intent);
	}

	public void performSearch(String strSearch) {

		// Uses the model's search URL and method, plus its JSON template with searchQuery added.
		Intent intent = new Intent(SearchActivity.this, MainActivity.class);
		intent.setAction("android.intent.action.SEARCH");
		intent.putExtra("url", search_url);
		intent.putExtra("method", search_method);

		try {

			JSONObject searchDataJson = new JSONObject(searchActionModel.getSearch_json_data());
			searchDataJson.put("searchQuery", strSearch);
			intent.putExtra("jsondata", searchDataJson.toString());

		} catch (Exception ex) {
			// If the template does not parse, MainActivity still starts, just without a jsondata
			// extra.
			ex.printStackTrace();
		}

		intent.putExtra("expandToolbar",false );
		intent.putExtra("loginrequired",false);
		intent.putExtra("showSidebarMenu",true);
		intent.putExtra("showFloatingActionMenu",false);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Hides the keyboard and sets slide animations after the default back handling has started
		// finishing.
		Utils.hideKeyboard(this);
		this.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// There is no break, so control falls through to the superclass handler as well.
				onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Removes any pending fetch so it cannot run after the activity is destroyed.
		timeoutHandler.removeCallbacks(typingTimeout);
		super.onDestroy();
	}
}
