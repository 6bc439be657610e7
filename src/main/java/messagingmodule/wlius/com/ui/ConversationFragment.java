/*
 * Shows one driver's message thread from the local database in a RecyclerView, lets the user send
 * text, and keeps the list current. Every reload calls databaseHandler.getMessages with the group
 * id and driverId and reassigns the messages field, which the inner adapter reads directly before
 * notifyDataSetChanged redraws. Broadcast receivers registered in onResume and removed in onPause
 * react to arriving and uploaded messages. A scroll listener tracks whether the list sits at its
 * bottom, which decides whether new data is shown at once or signalled by the reload button.
 */
package messagingmodule.wlius.com.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import messagingmodule.wlius.com.R;
import messagingmodule.wlius.com.Utils.LinearLayoutThatDetectsSoftKeyboard;
import messagingmodule.calvirix.com.Utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;
import messagingmodule.calvirix.com.WliMessagingApplication;
import messagingmodule.calvirix.com.db.DatabaseHandler;
import messagingmodule.wlius.com.interfaces.OnFragmentInteractionListener;
import messagingmodule.calvirix.com.model.MessageData;

public class ConversationFragment extends Fragment implements View.OnClickListener, LinearLayoutThatDetectsSoftKeyboard.Listener{
	Button btnSend;
	ImageButton btnReload;
	DatabaseHandler databaseHandler;
	List<MessageData> messages;
	EditText editTextMessage;
	ConversationAdapter conversationAdapter;
	InteractiveRecyclerView recyclerView;
	Activity baseActivity;
	OnFragmentInteractionListener mListener;
	private String driverId;
	/**
	 * Set by the scroll listener when the list cannot scroll further down; it stays false until
	 * the first scroll event.
	 */
	boolean isBottomReached;
	/**
	 * hh gives a 12-hour hour, followed by its AM/PM marker.
	 */
	static SimpleDateFormat dateTimeFormater = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");

	/**
	 * Arrivals go through loadData(false), so the list only jumps to new data when the user is
	 * already at the bottom.
	 */
	BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadData(false);
		}
	};

	/**
	 * After an upload the list is refetched without scrolling, so sent items redraw with their
	 * updated sync mark.
	 */
	BroadcastReceiver messageUploadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			messages = databaseHandler.getMessages(PreferenceUtil.getGroupId(),driverId);
			conversationAdapter.notifyDataSetChanged();
		}
	};

	public ConversationFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler comes from the application object, so every screen reads and writes the same
		// database through it.
		databaseHandler = WliMessagingApplication.getApp().getDatabaseHandler();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.msg_activity_conversation, container, false);
		getActivity().setTitle("Messages");
		initViews(view);
		((LinearLayoutThatDetectsSoftKeyboard) view.findViewById(R.id.main_layout)).setListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter is rebuilt on each resume, so messages that arrived while paused appear and
		// the list starts at the newest one.
		loadData(true);
		// These registrations pair with the unregister calls in onPause; without that pairing a
		// second resume would register the same receiver twice.
		baseActivity.registerReceiver(refreshReceiver, new IntentFilter("com.wli.messaging.action_message_arrived"));
		baseActivity.registerReceiver(messageUploadReceiver, new IntentFilter("com.wli.messaging.action_message_uploaded"));
		baseActivity.setTitle("Messages");
		// Tells the host activity this fragment is showing, passing 108.
		mListener.onResume(108);
	}

	@Override
	public void onPause() {
		super.onPause();
		baseActivity.unregisterReceiver(refreshReceiver);
		baseActivity.unregisterReceiver(messageUploadReceiver);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement OnFragmentInteractionListener, or this cast throws
		// ClassCastException.
		baseActivity = (Activity) context;
		mListener = (OnFragmentInteractionListener) context;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Receivers are normally removed in onPause already; unregistering again throws
		// IllegalArgumentException, which this catch absorbs.
		try {
			baseActivity.unregisterReceiver(refreshReceiver);
			baseActivity.unregisterReceiver(messageUploadReceiver);
		}
		catch (Exception e){

		}
	}

	int diff = 0;
	int currentPosition;
	/**
	 * firstLoad builds a new adapter. A later call refetches only if the user is at the bottom;
	 * otherwise it just compares the stored count with what is shown. Example: 10 messages shown,
	 * 12 stored and the user scrolled up, so the reload button appears and the list stays where it
	 * is.
	 */
	private void loadData(boolean firstLoad) {
		if(firstLoad){
			messages = databaseHandler.getMessages(PreferenceUtil.getGroupId(),driverId);
			// The read time moves to the newest CreateTime, and getCountUnread counts against it.
			// With no message the stored read time is left unchanged.
			if(messages.size() > 0){
				PreferenceUtil.setLastReadMessageTime(PreferenceUtil.getGroupDriverId(driverId),messages.get(messages.size()-1).CreateTime);
			}
			conversationAdapter = new ConversationAdapter(messages);
			recyclerView.setAdapter(conversationAdapter);
			// The newest message is the last item, so the list opens scrolled to it.
			recyclerView.scrollToPosition(messages.size() - 1);

		}else{
			if(isBottomReached){
				messages = databaseHandler.getMessages(PreferenceUtil.getGroupId(),driverId);
				if(messages.size() > 0){
					PreferenceUtil.setLastReadMessageTime(PreferenceUtil.getGroupDriverId(driverId),messages.get(messages.size()-1).CreateTime);
				}
				conversationAdapter.notifyDataSetChanged();
				recyclerView.scrollToPosition(messages.size() - 1);
			}else{
				// The stored count is cast to int before it is compared with the list size.
				if((int)databaseHandler.getCountMessages(PreferenceUtil.getGroupId(),driverId) > messages.size()){
					btnReload.setVisibility(View.VISIBLE);
				}
			}

		}
	}

	void initViews(View root){
		editTextMessage = (EditText) root.findViewById(R.id.editTextTextMessage);
		btnSend = (Button) root.findViewById(R.id.btn_send_text_message);
		btnReload = (ImageButton) root.findViewById(R.id.btnReload);
		// Sending starts disabled and gray until text is typed.
		btnSend.setEnabled(false);
		btnSend.setTextColor(Color.GRAY);
		btnSend.setOnClickListener(this);
		recyclerView = (InteractiveRecyclerView) root.findViewById(R.id.list_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(baseActivity));
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// canScrollVertically(1) is false only when no content lies below, that is, when
				// the bottom is visible.
				isBottomReached = !recyclerView.canScrollVertically(1);
				if(isBottomReached){
					// After 100 ms, messages stored since the last load are pulled in and the
					// reload button is hidden, which covers a user scrolling down to messages that
					// loadData held back.
					recyclerView.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(databaseHandler.getCountMessages(PreferenceUtil.getGroupId(),driverId) > messages.size()){
								messages = databaseHandler.getMessages(PreferenceUtil.getGroupId(),driverId);
								conversationAdapter.notifyDataSetChanged();
								recyclerView.scrollToPosition(messages.size() - 1);
								btnReload.setVisibility(View.GONE);
							}
						}
					},100);
				}
			}
		});
		editTextMessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Any non-empty text enables the button; onClick checks the text again with
				// Utils.isNullOrEmpty before storing.
				btnSend.setEnabled(charSequence.length() > 0);
				btnSend.setTextColor(charSequence.length() > 0 ? Color.WHITE : Color.GRAY);

			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		// The reload button stays hidden until loadData finds more stored messages than are shown.
		btnReload.setVisibility(View.GONE);
		btnReload.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Stores the text as a direction 1 message stamped with the current time, refetches and
		// scrolls to it, clears the input, then broadcasts action_send_now.
		if(view.getId() == R.id.btn_send_text_message){
			if(!Utils.isNullOrEmpty(editTextMessage.getText().toString())) {
				MessageData messageData = new MessageData(PreferenceUtil.getGroupId(), driverId, editTextMessage.getText().toString(), System.currentTimeMillis(), 1);
				databaseHandler.AddMessage(messageData);
				messages = databaseHandler.getMessages(PreferenceUtil.getGroupId(),driverId);
				conversationAdapter.notifyDataSetChanged();
				recyclerView.scrollToPosition(messages.size() - 1);
				editTextMessage.setText("");
				baseActivity.sendBroadcast(new Intent("com.wli.messaging.action_send_now"));
			}
		}
		// Shows everything stored and hides the button that loadData made visible.
		if(view.getId() == R.id.btnReload){
			btnReload.setVisibility(View.GONE);
			messages = databaseHandler.getMessages(PreferenceUtil.getGroupId(),driverId);
			conversationAdapter.notifyDataSetChanged();
			recyclerView.scrollToPosition(messages.size() - 1);
		}
	}

	/**
	 * Set this before the fragment resumes, because loadData, the receivers and the send path all
	 * query by this id.
	 */
	public void setDriverId(String driverId) {
		this.driverId = driverId;
	}

	boolean lastKeyboardShown;
	@Override
	public void onSoftKeyboardShown(boolean isShowing) {
		// Scrolls only on the change from hidden to shown, and only when the user was already at
		// the bottom, so the newest message stays in view above the keyboard.
		if(lastKeyboardShown != true && isShowing == true && isBottomReached)
			recyclerView.scrollToPosition(messages.size() - 1);
		lastKeyboardShown = isShowing;
	}

	public String getDriverId() {
		return driverId;
	}
	/**
	 * Reads the fragment's messages field rather than a list of its own, so after that field is
	 * reassigned, notifyDataSetChanged is enough to show the new data.
	 */
	class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ViewHolder> {

		List<MessageData> mValues;

		public ConversationAdapter(List<MessageData> items) {
			mValues = items;
		}

		@Override
		public int getItemViewType(int position) {
			// The message direction doubles as the view type and picks the layout in
			// onCreateViewHolder.
			return messages.get(position).Direction;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = null;
			switch (viewType){
				// direction 1: message sent from this device
				case 1:
					view = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.message_from_driver_item, parent, false);
					break;
				// Every direction other than 1 gets the other layout.
				default:
					view = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.message_to_driver_item, parent, false);
					break;

			}
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, int position) {
			// Records the last bound position on each bind.
			currentPosition = position;
			holder.setItem(messages.get(position));
		}

		@Override
		public int getItemCount() {
			return messages.size();
		}

		public void NotifyUpdate(){}
		public class ViewHolder extends RecyclerView.ViewHolder {
			public final View mView;
			public final TextView mTextViewMessage;
			public final TextView mTextViewCreateAt;
			public final ImageView mImageSync;
			public MessageData message;

			public void setItem(MessageData message) {
				this.message = message;
				mTextViewMessage.setText(message.Data);
				Date date = new Date(message.CreateTime);
				mTextViewCreateAt.setText(dateTimeFormater.format(date));
				// mImageSync is null when the inflated layout has no imageViewSynced view. Only
				// direction 1 messages get the mark: green once synced, white before that.
				if(mImageSync != null && message.Direction == 1){
					mImageSync.setImageResource(message.IsSynced ? R.drawable.baseline_check_green : R.drawable.baseline_check_white);
				}
			}

			public ViewHolder(View view) {
				super(view);
				mView = view;
				mTextViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
				mTextViewCreateAt = (TextView) view.findViewById(R.id.textViewCreateAt);
				mImageSync = (ImageView) view.findViewById(R.id.imageViewSynced);
			}

		}
	}

}
