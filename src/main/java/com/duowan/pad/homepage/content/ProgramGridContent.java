/*
 * Shows programs as a grid of cards with thumbnail, name, start, schedule text and attention
 * count. bindInfo shows a watch button for programs in progress and a reserve button for those not
 * yet started. On the attention tab, a successful un-reserve arriving through onReserveResult
 * removes that program from the adapter. An empty list there shows an alert whose button sends a
 * navigation signal.
 */
package com.duowan.pad.homepage.content;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.pad.R;
import com.duowan.pad.YY;
import com.duowan.pad.base.communication.YData;
import com.duowan.pad.base.communication.YSignal;
import com.duowan.pad.homepage.ChannelInfo;
import com.duowan.pad.homepage.tab.ChannelNativeTabs;
import com.duowan.pad.homepage.tab.LiveModule;
import com.duowan.pad.homepage.view.ReserveButton;
import com.duowan.pad.ui.annotation.IAYData;
import com.duowan.pad.ui.widget.AlertView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ProgramGridContent extends ChannelGridContent
{

	@Override
	protected void init()
	{
		super.init();
		// Rebuilds the options from the ones left by super.init() and adds disc caching, so this
		// must follow the super call.
		mDisplayImageOptions = new DisplayImageOptions.Builder().cloneFrom(mDisplayImageOptions).cacheOnDisc().build();
	}

	@Override
	protected int getDefaultImageResId()
	{
		return R.drawable.icon_default_program;
	}

	@Override
	protected int getInfoLayoutId()
	{
		return R.layout.homepage_content_info_program;
	}

	@Override
	protected int getInfoColumnWidth()
	{
		return getResources().getDimensionPixelSize(R.dimen.program_item_width);
	}

	@Override
	protected void bindInfo(View infoView, final ChannelInfo.Base info)
	{
		ImageView ivThumb = (ImageView) infoView.findViewById(R.id.program_card);
		TextView tvName = (TextView) infoView.findViewById(R.id.program_name);
		TextView tvTime = (TextView) infoView.findViewById(R.id.time);
		TextView tvStart = (TextView) infoView.findViewById(R.id.start_time);
		TextView tvCount = (TextView) infoView.findViewById(R.id.count);
		ReserveButton btn = (ReserveButton) infoView.findViewById(R.id.reserve_button);
		Button tosee_btn = (Button) infoView.findViewById(R.id.to_see);

		ChannelInfo.Program programInfo = (ChannelInfo.Program) info;
		ImageLoader.getInstance().displayImage(programInfo.thumb, ivThumb, mDisplayImageOptions);
		tvName.setText(programInfo.name);
		tvStart.setText(programInfo.start);
		// attentCount is passed as text into the schedule string; for example, 12 becomes the
		// argument "12".
		tvCount.setText(getString(R.string.schedule, String.valueOf(programInfo.attentCount)));
		btn.setInfo(programInfo);

		setTime(programInfo, tvTime);
		// In-progress cards hide the reserve button with INVISIBLE, which keeps its space in the
		// layout, and hand the thumbnail and watch button to clickToJoinChannel.
		if (programInfo.inProgress)
		{// 进行中
			tosee_btn.setVisibility(View.VISIBLE);
			btn.setVisibility(View.INVISIBLE);
			clickToJoinChannel(programInfo, ivThumb, tosee_btn);
		}
		else
		{// 未开始演出
			tosee_btn.setVisibility(View.INVISIBLE);
			btn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void refreshContent(boolean isShowLoading)
	{
		super.refreshContent(isShowLoading);
		// Requests the program list for mUrl from LiveModule after the base refresh has run.
		LiveModule.getInstance().getLiveList(mUrl, LiveModule.ChannelType.Program, false);
	}

	@Override
	protected String getDownloadUrl()
	{
		return "http://programs.example/allProgramFile";
	}

	@Override
	protected void showEmptyInfoAlert()
	{
		// Only the attention tab gets the custom alert with a button; other tabs use the base
		// empty alert.
		if (mChannelTab == ChannelNativeTabs.ATTENT_PROGRAM_TAB)
		{
			AlertHolds holds = new AlertHolds();
			holds.messageRes = R.string.content_alert_d;
			holds.buttonTextRes = R.string.content_alert_e;
			holds.clickListener = new AlertView.OnBtnClickedListener()
			{

				@Override
				public void onBtnClicked(int b)
				{
					YY.send(YSignal.ClickNavigationBar, 5);
				}
			};
			showAlert(holds);
			// Called after showAlert so the refresh button is shown together with the alert.
			showRefreshBtn();
		}
		else
		{
			super.showEmptyInfoAlert();
		}
	}

	@IAYData(YData.AttentProgramResult)
	public void onReserveResult(YData data, Object newValue, Object lastValue)
	{
		if (mChannelTab == ChannelNativeTabs.ATTENT_PROGRAM_TAB)
		{
			ChannelInfo.AttentProgramResultData result = (ChannelInfo.AttentProgramResultData) newValue;
			// Only a successful result that cancels attention (attent false) removes the card. A
			// new reservation leaves the list as it is, and other tabs ignore the signal.
			if (result != null && result.succeed && result.program != null && !result.attent)
			{
				mAdapter.remove(result.program);
			}
		}
	}

	/**
	 * Fills tvTime from cycledate. For cyclic programs it is a comma list of indexes into the
	 * weeks array. Otherwise it is a dash-separated date: its second and third parts go into
	 * program_time, followed by the weekday that week indexes.
	 */
	private void setTime(ChannelInfo.Program programInfo, TextView tvTime)
	{
		String[] weekList = getResources().getStringArray(R.array.weeks);
		if (programInfo.cycle)
		{//循环，每天或每周
			String[] weeks = programInfo.cycledate.split(",");
			// All seven days listed means every day. For example, "1,3" instead shows every_week
			// followed by weekList[1] and weekList[3], joined by a comma.
			if (weeks.length == 7)
			{
				tvTime.setText(R.string.everyday);
			}
			else
			{
				String week = "";
				tvTime.setText(R.string.every_week);
				for (String w : weeks)
				{
					// A non-numeric or out-of-range entry is skipped, and the other days stay in
					// the text.
					try
					{
						week = week + weekList[Integer.valueOf(w)] + ",";
					}
					catch (Exception e)
					{
					}
				}
				// Strips the trailing comma. If every entry failed, only the every_week text
				// remains.
				if (week.length() > 0)
				{
					tvTime.append(week.substring(0, week.length() - 1));
				}
			}
		}
		else
		{ //00月00日 +（周）xx 
			// A date with fewer than three parts, or a bad week index, throws here and leaves
			// tvTime as it was.
			try
			{
				String[] y_m_d = programInfo.cycledate.split("-");
				String dutation = getString(R.string.program_time, y_m_d[1], y_m_d[2]);
				dutation += "(" + getString(R.string.zhou) + weekList[Integer.valueOf(programInfo.week)] + ")";
				tvTime.setText(dutation);
			}
			catch (Exception e)
			{
			}
		}
	}
}
