package com.zenrelix.voicerecorder;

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

/**
 * List adapter that mixes day header rows and recording rows taken from the shared FileListData
 * list.
 */
public class FileAdapter extends ArrayAdapter<RecFileData>  {

	private LayoutInflater inflater;
	private Context context;
	private static final String TAG = "FileAdapter";
	private int previousPosition = -1;
	private Resources resources=null;
	
	private RecListFragment onClickListener=null;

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
		
		for (int i = 0; i < FileListData.getInstance(cat).size(); i++)
		{
			RecFileData temp=FileListData.getInstance(cat).get(i);

			add(temp);
		}
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		
		final RecFileData recFileData = getItem(position);
		// Headers are inflated fresh every time and never reuse convertView. They carry no view
		// holder tag, so a recycled header is never mistaken for a record row.
		if (recFileData.isHeader) {
			convertView = inflater.inflate(R.layout.record_day_row_header, parent, false);
			convertView.setEnabled(false);
			convertView.setOnClickListener(null);
			TextView title = (TextView)convertView.findViewById(R.id.date);
			title.setText(recFileData.headerTitle);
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
				viewHolder.recordImage=(ImageView)convertView.findViewById(R.id.record_image);
				viewHolder.recordDate=(TextView)convertView.findViewById(R.id.record_date);
				viewHolder.recordDuration=(TextView)convertView.findViewById(R.id.record_duration);
				viewHolder.note=(ImageView)convertView.findViewById(R.id.note);
				viewHolder.filename=(TextView)convertView.findViewById(R.id.filename);
				viewHolder.cloud=(ImageView)convertView.findViewById(R.id.cloud);
				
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
					viewHolder.recordImage=(ImageView)convertView.findViewById(R.id.record_image);
					viewHolder.recordDate=(TextView)convertView.findViewById(R.id.record_date);
					viewHolder.recordDuration=(TextView)convertView.findViewById(R.id.record_duration);
					viewHolder.note=(ImageView)convertView.findViewById(R.id.note);
					viewHolder.filename=(TextView)convertView.findViewById(R.id.filename);
					viewHolder.cloud=(ImageView)convertView.findViewById(R.id.cloud);

					TranslateAnimation translateAnim = new TranslateAnimation(0, 0, GraphicUtils.pxFromDip(resources, 200), 0);
					translateAnim.setDuration(500);
					viewHolder.translateAnim = translateAnim;

					convertView.setTag(viewHolder);
				}
			}

			// timestamp must be a numeric string of epoch milliseconds; parseLong throws on
			// anything else.
			viewHolder.recordDate.setText(DateUtils.getRelativeDateTimeString(this.context,
					Long.parseLong(recFileData.timestamp),
					DateUtils.MINUTE_IN_MILLIS,
					DateUtils.WEEK_IN_MILLIS,
					0));

			
			viewHolder.filename.setText(recFileData.filename);
			
			if (recFileData.note != null && recFileData.note.isEmpty() == false) {
				viewHolder.note.setVisibility(View.VISIBLE);
			} else {
				viewHolder.note.setVisibility(View.INVISIBLE);
			}

			
			// Sync states are 0 = not uploaded, 1 = uploading (animated) and 2 = uploaded. Any
			// other value leaves whatever icon the recycled view last showed.
			if (recFileData.syncStatus == 0) {
				viewHolder.cloud.setImageResource(R.drawable.ic_cloud_empty);
			} else if (recFileData.syncStatus == 1) {
				viewHolder.cloud.setImageResource(R.drawable.cloud_uploading_animation);
				AnimationDrawable heartAnimation = (AnimationDrawable) viewHolder.cloud.getDrawable();
				heartAnimation.start();
			} else if (recFileData.syncStatus == 2) {
				viewHolder.cloud.setImageResource(R.drawable.ic_cloud);
			}
			
			viewHolder.cloud.setOnClickListener(onClickListener);
			// The row position is stored as the tag so the shared click listener can tell which
			// row was tapped.
			viewHolder.cloud.setTag(Integer.valueOf(position));
			
			viewHolder.recordImage.setOnClickListener(onClickListener);
			viewHolder.recordImage.setTag(Integer.valueOf(position));

			// duration is in seconds, for example "3725" gives 01:02:05 and "125" gives 02:05.
			recFileData.durationString = getDurationString(Integer.parseInt(recFileData.duration));

			viewHolder.recordDuration.setText(recFileData.durationString);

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
