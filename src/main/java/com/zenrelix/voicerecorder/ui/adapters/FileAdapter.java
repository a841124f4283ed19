package com.zenrelix.voicerecorder.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrelix.lib.util.GraphicUtils;
import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.ads.GoogleNativeListAds;
import com.zenrelix.voicerecorder.audio.RecFileData;
import com.zenrelix.voicerecorder.files.FileListData;
import com.zenrelix.voicerecorder.ui.fragments.RecListFragment;
import com.zenrelix.voicerecorder.util.GoogleNativeAd;
import com.zenrelix.voicerecorder.util.MainAppData;

import java.util.HashMap;
import java.util.Map;

/**
 * List adapter that mixes day header rows, recording rows taken from the shared FileListData
 * list, and native ad rows inserted by insertNativeAds.
 */
public class FileAdapter extends ArrayAdapter<RecFileData>  {

	private LayoutInflater inflater;
	private Context context;
	private static final String TAG = "FileAdapter";
	private int previousPosition = -1;
	private Resources resources=null;
	
	private RecListFragment onClickListener=null;
	private int selectedPosition = -1;
	/**
	 * Ad rows are placeholder items in the list; this maps each placeholder to its ad.
	 */
	private final Map<RecFileData, GoogleNativeAd> nativeAds = new HashMap<>();

	/**
	 * Copies the shared list as it is at construction time; later changes to FileListData do not
	 * appear here unless items are added to this adapter.
	 */
	public FileAdapter(Context context, int cat, RecListFragment ccActivity)
	{
		super(context, 0);

		resources = context.getResources();
		inflater = LayoutInflater.from(context);
		this.context = context;
		
		onClickListener=ccActivity;
		
		for (int i = 0; i < FileListData.getFileList(cat).size(); i++)
		{
			RecFileData temp=(RecFileData) FileListData.getFileList(cat).get(i);

			add(temp);
		}
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		
		final RecFileData recFileData = getItem(position);
		final GoogleNativeAd nativeAd = nativeAds.get(recFileData);
		if (nativeAd != null) {
			// Ad rows, like headers, are inflated fresh and carry no view holder tag.
			convertView = inflater.inflate(nativeAd.getLayoutId(), parent, false);
			nativeAd.bindNativeAdView(convertView);
			return convertView;
		}
		// Headers (starred items) are inflated fresh every time and never reuse convertView. They
		// carry no view holder tag, so a recycled header is never mistaken for a record row.
		if (recFileData.isStarred()) {
			convertView = inflater.inflate(R.layout.record_day_row_header, parent, false);
			convertView.setEnabled(false);
			convertView.setOnClickListener(null);
			TextView title = (TextView)convertView.findViewById(R.id.date);
			title.setText(recFileData.getTitle());
			TranslateAnimation translateAnim = new TranslateAnimation(0, 0, GraphicUtils.pxFromDip(resources, 200), 0);
			translateAnim.setDuration(500);
			// Slide-in plays only while scrolling forward and after the first two positions, so
			// the initial fill of the list is not animated.
			if (position > previousPosition && previousPosition > 1) {
				if (MainAppData.getInstance().isAnimation()) {
					convertView.clearAnimation();
					convertView.startAnimation(translateAnim);
				}
			}
			previousPosition = position;
		} else {
			RecItemViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.record_row, parent, false);				
				viewHolder = new RecItemViewHolder();
				viewHolder.recordImage=(ImageView)convertView.findViewById(R.id.play_image_view);
				viewHolder.recordDate=(TextView)convertView.findViewById(R.id.record_date);
				viewHolder.recordDuration=(TextView)convertView.findViewById(R.id.record_duration);
				viewHolder.note=(ImageView)convertView.findViewById(R.id.note);
				viewHolder.filename=(TextView)convertView.findViewById(R.id.filename);
				viewHolder.cloud=(ImageView)convertView.findViewById(R.id.backup);
				viewHolder.overflow=convertView.findViewById(R.id.overflow_button);
				
				TranslateAnimation translateAnim = new TranslateAnimation(0, 0, GraphicUtils.pxFromDip(resources, 200), 0);
				translateAnim.setDuration(500);
				viewHolder.translateAnim = translateAnim;
				
				convertView.setTag(viewHolder);
			}
			else {
				Object rowObject = convertView.getTag();
				if (rowObject != null && rowObject instanceof RecItemViewHolder) {
					viewHolder = (RecItemViewHolder) convertView.getTag();
				} else {
					// Recycled view is not a record row (e.g. a header), inflate a fresh one
					convertView = inflater.inflate(R.layout.record_row, parent, false);				
					viewHolder = new RecItemViewHolder();
					viewHolder.recordImage=(ImageView)convertView.findViewById(R.id.play_image_view);
					viewHolder.recordDate=(TextView)convertView.findViewById(R.id.record_date);
					viewHolder.recordDuration=(TextView)convertView.findViewById(R.id.record_duration);
					viewHolder.note=(ImageView)convertView.findViewById(R.id.note);
					viewHolder.filename=(TextView)convertView.findViewById(R.id.filename);
					viewHolder.cloud=(ImageView)convertView.findViewById(R.id.backup);
					viewHolder.overflow=convertView.findViewById(R.id.overflow_button);

					TranslateAnimation translateAnim = new TranslateAnimation(0, 0, GraphicUtils.pxFromDip(resources, 200), 0);
					translateAnim.setDuration(500);
					viewHolder.translateAnim = translateAnim;

					convertView.setTag(viewHolder);
				}
			}

			// The date must be a numeric string of epoch milliseconds; parseLong throws on
			// anything else.
			viewHolder.recordDate.setText(formatDate(Long.parseLong(recFileData.getDate()), this.context));

			
			viewHolder.filename.setText(recFileData.getFileName());
			
			if (recFileData.getNote() != null && recFileData.getNote().isEmpty() == false) {
				viewHolder.note.setVisibility(View.VISIBLE);
			} else {
				viewHolder.note.setVisibility(View.INVISIBLE);
			}

			
			// The item's position holds its sync state: 0 = not uploaded, 1 = uploading (animated) and 2 = uploaded. Any
			// other value leaves whatever icon the recycled view last showed.
			if (recFileData.getPosition() == 0) {
				viewHolder.cloud.setImageResource(R.drawable.baseline_cloud_upload_24_blue);
			} else if (recFileData.getPosition() == 1) {
				viewHolder.cloud.setImageResource(R.drawable.in_progress_icon);
				AnimationDrawable heartAnimation = (AnimationDrawable) viewHolder.cloud.getDrawable();
				heartAnimation.start();
			} else if (recFileData.getPosition() == 2) {
				viewHolder.cloud.setImageResource(R.drawable.baseline_cloud_upload_24);
			}
			
			viewHolder.cloud.setOnClickListener(onClickListener);
			// The row position is stored as the tag so the shared click listener can tell which
			// row was tapped.
			viewHolder.cloud.setTag(Integer.valueOf(position));
			
			viewHolder.recordImage.setOnClickListener(onClickListener);
			viewHolder.recordImage.setTag(Integer.valueOf(position));

			viewHolder.overflow.setOnClickListener(onClickListener);
			viewHolder.overflow.setTag(Integer.valueOf(position));

			// duration is in seconds, for example "3725" gives 01:02:05 and "125" gives 02:05.
			viewHolder.recordDuration.setText(getDurationString(Integer.parseInt(recFileData.getDuration())));

			if (position > previousPosition && previousPosition > 1) {
				if (MainAppData.getInstance().isAnimation()) {
					convertView.clearAnimation();
					convertView.startAnimation(viewHolder.translateAnim);
				}
			}
			previousPosition = position;
		}
		return convertView;
	}

	/**
	 * Headers and ad rows are not list items: they take no item clicks and no long presses.
	 */
	@Override
	public boolean isEnabled(int position) {
		RecFileData item = getItem(position);
		return !item.isStarred() && !nativeAds.containsKey(item);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	public boolean areAdsInserted() {
		for (int i = 0; i < getCount(); i++) {
			if (nativeAds.containsKey(getItem(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Inserts the next cached native ad as a row at the given position. Nothing is inserted when
	 * no ad has loaded or the list is shorter than the position.
	 */
	public void insertNativeAds(int position) {
		GoogleNativeAd nativeAd = GoogleNativeListAds.getInstance().getNextAd();
		if (nativeAd != null && position <= getCount()) {
			RecFileData adItem = new RecFileData();
			nativeAds.put(adItem, nativeAd);
			insert(adItem, position);
		}
	}

	/**
	 * Relative date and time of a recording, for example "5 minutes ago, 10:15".
	 */
	public static String formatDate(long millis, Context context) {
		return DateUtils.getRelativeDateTimeString(context, millis,
				DateUtils.MINUTE_IN_MILLIS,
				DateUtils.WEEK_IN_MILLIS,
				0).toString();
	}


	/**
	 * Hours appear only when they are non-zero; minutes and seconds are always two digits.
	 */
	private String getDurationString(int duration)
	{
		String out;

		int hours = (duration / 3600);
		int min = (duration % 3600) / 60;
		int sec = duration % 60;

		if (hours > 0) {
			out = twoDigitString(hours) + ":" + twoDigitString(min) + ":" + twoDigitString(sec);
		} else {
			out = twoDigitString(min) + ":" + twoDigitString(sec);
		}
		return out;
	}

	/**
	 * Convert number from 0 to 99 in two digit string, example 1 -> 01
	 * @param number 0 -99
	 * @return Formated string.
	 */
	private  String twoDigitString(int number) {

		if (number == 0) {
			return "00";
		}

		// Single digits get a leading zero (7 -> "07"). Values of 100 or more come back unpadded
		// as they are.
		if (number / 10 == 0) {
			return "0" + number;
		}

		return String.valueOf(number);
	}


}
