/*
 * Shows the user's favorite channels and guild channels together in one grid. updateMyChannel is
 * registered by name with FragmentBinding for both properties and is also run on refresh. It
 * rebuilds the adapter from Properties.myFavorites and Properties.myGuildsInfo and tags each entry
 * through its extra field. bindInfo later reads that tag to choose whether a card's button enters
 * the channel or removes the favorite.
 */
package com.duowan.pad.homepage.content;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.Ln;
import com.duowan.pad.R;
import com.duowan.pad.homepage.ChannelInfo;
import com.duowan.pad.ui.helpers.FragmentBinding;
import com.duowan.pad.ui.utils.StartActivity;
import com.duowan.sdk.def.E_DependencyProperty_Biz;
import com.duowan.sdk.def.E_Interface_Biz;
import com.duowan.sdk.def.Properties;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yy.sdk.TypeInfo;

import java.util.ArrayList;
import java.util.List;

public class MyChannelsContent extends LiveGridContent
{
	/**
	 * Tag stored in GuildInfo.extra for entries built from favorites. bindInfo only compares
	 * against myGuild, so any other tag gets the cancel-favorite text and action.
	 */
	private final String myFavorite = "favorite";
	private final String myGuild = "guild";

	@Override
	protected void init()
	{
		super.init();
		// The method name string must match the public updateMyChannel below, with List as its
		// value type; both the guild and the favorite property are bound to it.
		FragmentBinding.register(this, "updateMyChannel", List.class, E_DependencyProperty_Biz.E_Property_MyGuildsInfo,
				null);
		FragmentBinding.register(this, "updateMyChannel", List.class, E_DependencyProperty_Biz.E_Property_MyFavorites,
				null);
	}

	@Override
	protected void refreshContent(boolean UseCache)
	{
		// Passing null works because updateMyChannel never reads its argument and fetches both
		// properties itself.
		updateMyChannel(null);

	}

	public void updateMyChannel(List data)
	{
		// Stops any refresh animation still running before the list is replaced.
		if (mRefreshAnimation != null)
			mRefreshAnimation.cancel();
		List<ChannelInfo.GuildInfo> myFavorites = new ArrayList<>();
		List<ChannelInfo.GuildInfo> myGuilds = new ArrayList<>();
		List<TypeInfo.FavoriteChannel> myFavList = Properties.myFavorites.get();
		addMyFavorite(myFavorites, myFavList);
		addMyGuilds(myGuilds, Properties.myGuildsInfo.get());
		// Drops favorites that GuildInfo.equals finds among the guilds, so such a channel appears
		// once, as a guild with the join button.
		myFavorites.removeAll(myGuilds);

		// Favorites come first, then guilds. If both properties are null or empty, the adapter
		// stays empty and the empty alert is shown.
		mAdapter.clear();
		mAdapter.addAll(myFavorites);
		mAdapter.addAll(myGuilds);
		if (mAdapter.isEmpty())
			showEmptyInfoAlert();
		else
			showInfos();
	}

	private void addMyFavorite(List<ChannelInfo.GuildInfo> myChannels, List<TypeInfo.FavoriteChannel> favChannels)
	{
		if (favChannels != null)
		{
			for (TypeInfo.FavoriteChannel item : favChannels)
			{
				ChannelInfo.GuildInfo gi = new ChannelInfo.GuildInfo();
				gi.sid = item.sid;
				gi.asid = item.asid;
				gi.description = item.description;
				gi.url = item.url;
				gi.extra = myFavorite;
				myChannels.add(gi);
			}
		}
	}

	private void addMyGuilds(List<ChannelInfo.GuildInfo> myChannels, List<TypeInfo.MyChannel> myGuilds)
	{
		if (myGuilds != null)
		{
			for (TypeInfo.MyChannel item : myGuilds)
			{
				ChannelInfo.GuildInfo gi = new ChannelInfo.GuildInfo();
				gi.sid = item.sid;
				gi.asid = item.asid;
				gi.description = item.description;
				gi.url = item.url;
				gi.extra = myGuild;
				myChannels.add(gi);
			}
		}
	}

	@Override
	protected int getInfoLayoutId()
	{
		return R.layout.homepage_content_info_live_attent;
	}

	@Override
	protected int getInfoColumnWidth()
	{
		return getResources().getDimensionPixelSize(R.dimen.program_item_width);
	}

	@Override
	protected void bindInfo(View infoView, final ChannelInfo.Base info)
	{
		final ChannelInfo.GuildInfo guildInfo = (ChannelInfo.GuildInfo) info;
		ImageView ivThumb = (ImageView) infoView.findViewById(R.id.singer_card);
		TextView tvName = (TextView) infoView.findViewById(R.id.live_name);
		TextView tvTime = (TextView) infoView.findViewById(R.id.start_time);
		Button btn = (Button) infoView.findViewById(R.id.cancel_attention);
		// The tag set in addMyFavorite or addMyGuilds picks both the button text here and the
		// click action below.
		if (guildInfo.extra.equals(myGuild))
			btn.setText(R.string.join_channel);
		else
			btn.setText(R.string.cancel_favorite);

		ImageLoader.getInstance().displayImage(guildInfo.url, ivThumb, mDisplayImageOptions);
		tvName.setText(guildInfo.description);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (guildInfo.extra.equals(myGuild))
				{
					StartActivity.channel(getActivity(), guildInfo.sid, guildInfo.subSid, guildInfo.url, guildInfo.name);
				}
				else
				{
					// Removes the favorite through Ln and drops the card locally at once. Removing
					// the last card switches to the empty alert.
					Ln.call(E_Interface_Biz.E_removeFavorite, guildInfo.sid);
					mAdapter.remove(guildInfo);
					if (mAdapter.getCount() == 0)
					{
						showEmptyInfoAlert();
					}
				}
			}
		});
		// Nothing here fills the start-time field, so it is blanked rather than left with text
		// from an earlier binding.
		tvTime.setText("");
		ivThumb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				StartActivity.channel(getActivity(), guildInfo.sid, guildInfo.subSid, guildInfo.url, guildInfo.name);//进频道
			}
		});
	}

	@Override
	protected void showEmptyInfoAlert()
	{
		// Empty alert with a message only and no button.
		AlertHolds holds = new AlertHolds();
		holds.messageRes = R.string.content_alert_r;
		showAlert(holds);
	}

}
