/*
 * Models a channel user by uid, nickname, gender and a set of per-session roles, where Role pairs
 * a session id with a SessionRole. Roles live in a TreeSet ordered by sid, so a member keeps one
 * role per sid, and lookups try the current session, then the root session, then NORMAL. Member
 * equality and hashing use uid alone, and ComparatorMember orders members by their role in a given
 * session before nickname.
 */
package com.duowan.mobile.model.channel;

import android.annotation.SuppressLint;

import com.duowan.mobile.parser.ChannelProtoParser;
import com.duowan.mobile.parser.UserProtoParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@SuppressLint("DefaultLocale")
public class Member
{
	public static class Role
	{
		public int uid;
		public int sid;
		public ChannelProtoParser.SessionRole role = ChannelProtoParser.SessionRole.NUL_ROLE;

		public Role ()
		{
		}

		public Role(int usr, int session, ChannelProtoParser.SessionRole r)
		{
			uid = usr;
			sid = session;
			role = r;
		}
		
		/**
		 * Entries reporting empty() are skipped, so the result may be shorter than the input;
		 * every kept role gets the same uid.
		 */
		public static List<Role> from(int uid, List<ChannelProtoParser.SessionUserInfo.UserRole> roles)
		{
			List<Role> rs = new ArrayList<Role>();
			for (ChannelProtoParser.SessionUserInfo.UserRole role : roles)
			{
				if (role.empty())
				{
					continue;
				}
				rs.add(new Role(uid, role.sid.intValue(), role.role));
			}
			return rs;
		}
		
		/**
		 * Returns the first match in list order and NUL_ROLE when none matches, unlike
		 * Member.getRole, which falls back to NORMAL.
		 */
		public static ChannelProtoParser.SessionRole find(List<Role> roles, int sid)
		{
			for (Role role : roles)
			{
				if (role.sid == sid)
				{
					return role.role;
				}
			}
			return ChannelProtoParser.SessionRole.NUL_ROLE;
		}
		
		@Override
		public boolean equals(Object x)
		{
			if (x == null) return false;
			if (!(x instanceof Role))
			{
				return false;
			}
			Role your = (Role) x;
			// uid is ignored, so roles of different users with the same sid and SessionRole are
			// equal.
			return sid == your.sid && role == your.role;
		}
		
		@Override
		public int hashCode()
		{
			// Uses the same fields as equals; for example sid 10 with role value 3 gives (10 +
			// 527) * 31 + 3 = 16650.
			return (sid + 527) * 31 + role.value;
		}
		/**
		 * Orders by sid only, so in the roles TreeSet two roles with the same sid count as one
		 * even when their SessionRole differs.
		 */
		public static final Comparator<Role> CMP = new Comparator<Role>()
		{
			public int compare(Role x, Role y)
			{
				return x.sid - y.sid;
			}
		};
	}

	private String nickname = "";
	private UserProtoParser.Gender gender = UserProtoParser.Gender.UNKNOWN;
	private int uid;
	/**
	 * Because of Role.CMP, adding a role for a sid already present leaves the existing role in
	 * place, since TreeSet.add does not replace an element the comparator deems equal.
	 */
	private Set<Role> roles = new TreeSet<Role>(Role.CMP);
	
	private Channel mChannel;

	public Member(Channel c, int usrid)
	{
		this(c, usrid, null, null);
	}
	
	public Member(Channel c, int usrid, String nick, UserProtoParser.Gender g)
	{
		mChannel = c;
		uid = usrid;
		if (nick != null)
		{
			nickname = nick;
		}
		if (g != null)
		{
			gender = g;
		}
	}
	
	/**
	 * Tries the channel's current sid, then its root sid; a member with neither gets NORMAL, not
	 * NUL_ROLE.
	 */
	public ChannelProtoParser.SessionRole getCurrentRole()
	{
		for (Role role : roles())
		{
			if (role.sid ==  mChannel.current().currentSid())
			{
				return role.role;
			}
		}
		
		for (Role role : roles())
		{
			if (role.sid ==  mChannel.current().rootSid())
			{
				return role.role;
			}
		}
		
		return ChannelProtoParser.SessionRole.NORMAL;
	}
	
	/**
	 * Same lookup as getCurrentRole but with the sids supplied, so ComparatorMember can rank
	 * members for any session.
	 */
	public ChannelProtoParser.SessionRole getRole(int sid, int rootSid)
	{
		for (Role role : roles())
		{
			if (role.sid == sid)
			{
				return role.role;
			}
		}
		
		for (Role role : roles())
		{
			if (role.sid == rootSid)
			{
				return role.role;
			}
		}
		
		return ChannelProtoParser.SessionRole.NORMAL;
	}
	
	public int uid()
	{
		return uid;
	}
	
	public void setUid(int usrid)
	{
		uid = usrid;
	}
	
	public String nickname()
	{
		return nickname;
	}
	
	public void setNickname(String nick)
	{
		nickname = nick;
	}
	
	public UserProtoParser.Gender gender()
	{
		return gender;
	}
	
	public void setGender(UserProtoParser.Gender g)
	{
		gender = g;
	}
	
	public void setGender(int g)
	{
		gender = UserProtoParser.Gender.valueOf(g);
	}
	
	public Member addRole(int sid, ChannelProtoParser.SessionRole role)
	{
		// The new Role takes this member's uid at call time; a later setUid does not change roles
		// already stored.
		roles.add(new Role(uid(), sid, role));
		return this;
	}
	
	public List<Role> roles()
	{
		// Returns a copy in ascending sid order, so changing the list does not change the member.
		return new ArrayList<Role>(roles);
	}
	
	public Member setRoles(List<Role> rs)
	{
		// Clearing first replaces rather than merges; if rs holds two roles with one sid, only the
		// first in list order is kept.
		roles.clear();
		roles.addAll(rs);
		return this;
	}
	
	@Override
	public boolean equals(Object x)
	{
		// Members with the same uid are equal even when nicknames or roles differ; hashCode
		// matches this.
		return x != null && x instanceof Member && uid() == ((Member) x).uid();
	}
	
	@Override
	public int hashCode()
	{
		return uid();
	}
	
	@Override
	public String toString()
	{
		return String.format("%d:%s", uid(), nickname());
	}
	
	public static class ComparatorMember implements Serializable, Comparator<Member>
	{
		private int mRootSid;
		private int mSid;
		public ComparatorMember(int sid, int rootSid)
		{
			super();
			mRootSid= rootSid;
			mSid = sid;
		}
		private static final long serialVersionUID = 1L;
		@Override
		public int compare(Member lhs, Member rhs)
		{
			// Subtracting lhs from rhs puts higher role numbers first: if rhs ranks 5 and lhs 2,
			// the result is 3 and lhs sorts after rhs.
			int result = ChannelProtoParser.SessionRole.getNumber(rhs.getRole(mSid, mRootSid)) - ChannelProtoParser.SessionRole.getNumber(lhs.getRole(mSid, mRootSid));
			if (result == 0)
			{
				// Ties fall back to case-sensitive String.compareTo on nicknames.
				result = lhs.nickname().compareTo(rhs.nickname());
			}
			return result;
		}
	}
}
