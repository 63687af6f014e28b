-- Stand-in for the maker's group chat service at groupchat.{domain}, on prosody's MUC: the room
-- config and room info fields the SDK uses, membership for whoever joins a group, "my groups"
-- as the service's items, member lists that members may read with nicks, an echo of each
-- invitation to its sender, message policies (block items), leaving a group for good
-- (<leave xmlns='jx:groupchat:leave'/>), and the member notices the SDK listens for: chat messages
-- from the room with <ts member=...> in urn:xmpp:xInvite, xLeave, xDestory, xKick, xOutCast and
-- xNickname.
local st = require "util.stanza";
local jid_bare = require "util.jid".bare;
local jid_resource = require "util.jid".resource;
local jid_host = require "util.jid".host;
local datetime = require "util.datetime";
local new_id = require "util.id".short;

local mod_muc = module:depends("muc");
local room_mt = mod_muc.room_mt;
local member_ranks = { owner = true, admin = true, member = true };
local extra_booleans = { "muc#roomconfig_enablelogging", "x-muc#roomconfig_reservednick",
	"x-muc#roomconfig_canchangenick", "x-muc#roomconfig_registration" };

local function members_of(room)
	local list = {};
	for jid, affiliation in room:each_affiliation() do
		if member_ranks[affiliation] then list[#list + 1] = jid; end
	end
	return list;
end

-- A notice to every member of the room, and to whoever else is named.
local function notify(room, kind, attrs, also)
	local recipients = members_of(room);
	if also then recipients[#recipients + 1] = also; end
	for _, to in ipairs(recipients) do
		module:send(st.message({ type = "chat", from = room.jid, to = to, id = new_id() })
			:tag("ts", { xmlns = "urn:xmpp:" .. kind, member = attrs.member, actor = attrs.actor,
				oldNickname = attrs.oldNickname, newNickname = attrs.newNickname }));
	end
end

module:hook("muc-room-created", function(event)
	event.room._data.jx_created = os.time();
end);

module:hook("muc-config-form", function(event)
	local room = event.room;
	local sizes = {};
	for i = 1, 100 do sizes[i] = tostring(i); end
	table.insert(event.form, { name = "muc#roomconfig_maxusers", type = "list-single", label = "Maximum members",
		options = sizes, value = tostring(room._data.jx_maxusers or 100) });
	table.insert(event.form, { name = "muc#roomconfig_allowinvites", type = "boolean", label = "Allow members to invite",
		value = room:get_allow_member_invites() });
	for _, name in ipairs(extra_booleans) do
		table.insert(event.form, { name = name, type = "boolean", value = room._data["jx_" .. name] or false });
	end
end);

module:hook("muc-config-submitted/muc#roomconfig_allowinvites", function(event)
	event.room:set_allow_member_invites(event.value);
end);

module:hook("muc-config-submitted/muc#roomconfig_maxusers", function(event)
	event.room._data.jx_maxusers = tonumber(event.value);
end);
for _, name in ipairs(extra_booleans) do
	module:hook("muc-config-submitted/" .. name, function(event)
		event.room._data["jx_" .. name] = event.value;
	end);
end

module:hook("muc-disco#info", function(event)
	local room, from = event.room, jid_bare(event.stanza.attr.from);
	local function add(name, value)
		table.insert(event.form, { name = name });
		event.formdata[name] = value;
	end
	add("muc#roominfo_subject", select(2, room:get_subject()));
	add("x_muc#roomconfig_allowinvites", room:get_allow_member_invites() and "1" or "0");
	add("x_muc#roomconfig_changesubject", room:get_changesubject() and "1" or "0");
	add("x-muc#roominfo_creationdate", datetime.datetime(room._data.jx_created or os.time()));
	add("x_muc#room_maxuser", tostring(room._data.jx_maxusers or 100));
	add("x_muc#room_mc", tostring(#members_of(room)));
	add("x_muc#room_owners", (room:each_affiliation("owner")()));
	add("x_muc#blocked", (room._data.jx_blocked or {})[from] or "N");
	local occupant = room:get_occupant_by_real_jid(event.stanza.attr.from);
	add("x_muc#nickname", occupant and jid_resource(occupant.nick) or room:get_registered_nick(from));
end);

-- Joining a group makes one a member of it, under the nick one joined with.
module:hook("muc-occupant-joined", function(event)
	local room, occupant = event.room, event.occupant;
	local jid, nick = occupant.bare_jid, jid_resource(occupant.nick);
	local affiliation = room:get_affiliation(jid);
	if not affiliation then
		room:set_affiliation(true, jid, "member", nil, { reserved_nickname = nick });
	elseif member_ranks[affiliation] then
		local old = room:get_registered_nick(jid);
		room:set_affiliation_data(jid, "reserved_nickname", nick);
		if old and old ~= nick then
			notify(room, "xNickname", { member = jid, oldNickname = old, newNickname = nick });
		end
	end
end);

-- Leaving for good shows as status xOut; a nick change is kept and told to the members.
module:hook("muc-broadcast-presence", function(event)
	local room, occupant, stanza = event.room, event.occupant, event.stanza;
	if stanza.attr.type == "unavailable" then
		local leaving = room._jx_leaving and room._jx_leaving[occupant.bare_jid];
		if leaving then
			stanza:text_tag("status", "xOut");
			room._jx_leaving[occupant.bare_jid] = nil;
		end
		local new_nick = event.nick;
		if new_nick and member_ranks[room:get_affiliation(occupant.bare_jid) or ""] then
			local old = jid_resource(occupant.nick);
			room:set_affiliation_data(occupant.bare_jid, "reserved_nickname", new_nick);
			notify(room, "xNickname", { member = occupant.bare_jid, oldNickname = old, newNickname = new_nick });
		end
	end
end);

module:hook("muc-set-affiliation", function(event)
	local room, jid, affiliation, previous = event.room, event.jid, event.affiliation, event.previous_affiliation;
	local actor = type(event.actor) == "string" and jid_bare(event.actor) or nil;
	if member_ranks[affiliation] and not member_ranks[previous] then
		notify(room, "xInvite", { member = jid });
	elseif affiliation == "outcast" then
		notify(room, "xOutCast", { member = jid, actor = actor }, jid);
	elseif affiliation == "none" and member_ranks[previous] then
		if event.reason == "left" then
			notify(room, "xLeave", { member = jid }, jid);
		else
			notify(room, "xKick", { member = jid, actor = actor }, jid);
		end
	end
end);

module:hook("muc-pre-room-destroy", function(event)
	event.room._jx_members = members_of(event.room);
end);

module:hook("muc-room-destroyed", function(event)
	local room = event.room;
	for _, to in ipairs(room._jx_members or {}) do
		module:send(st.message({ type = "chat", from = room.jid, to = to, id = new_id() })
			:tag("ts", { xmlns = "urn:xmpp:xDestory", member = to }));
	end
end);

-- "My groups": the rooms one is affiliated with, hidden ones too.
module:hook("iq-get/host/http://jabber.org/protocol/disco#items:query", function(event)
	local from = jid_bare(event.stanza.attr.from);
	local reply = st.reply(event.stanza):query("http://jabber.org/protocol/disco#items");
	for room in mod_muc.each_room() do
		if member_ranks[room:get_affiliation(from) or ""] then
			reply:tag("item", { jid = room.jid, name = room:get_name() }):up();
		end
	end
	event.origin.send(reply);
	return true;
end, 1);

-- Members read the member lists, with nicks.
local get_command = room_mt.handle_admin_query_get_command;
function room_mt:handle_admin_query_get_command(origin, stanza)
	local item = stanza.tags[1].tags[1];
	local wanted = item and item.attr.affiliation;
	if member_ranks[wanted or ""] and member_ranks[self:get_affiliation(stanza.attr.from) or ""] then
		local reply = st.reply(stanza):query("http://jabber.org/protocol/muc#admin");
		for jid in self:each_affiliation(wanted) do
			reply:tag("item", { affiliation = wanted, jid = jid, nick = self:get_registered_nick(jid) }):up();
		end
		origin.send(reply);
		return true;
	end
	return get_command(self, origin, stanza);
end

-- The invitation's echo, which the inviting client waits for.
module:hook("muc-invite", function(event)
	local incoming = event.incoming;
	event.origin.send(st.message({ type = "normal", id = incoming.attr.id, to = incoming.attr.from, from = event.room.jid }));
end);

-- Message policies: N no limit, C muted, Y urged.
module:hook("iq-set/bare/http://jabber.org/protocol/muc#admin:query", function(event)
	local stanza = event.stanza;
	local block = stanza.tags[1]:get_child("block", "jx:groupchat:block");
	if not block then return; end
	local room = mod_muc.get_room_from_jid(jid_bare(stanza.attr.to));
	local actor = room and room:get_affiliation(stanza.attr.from);
	if actor ~= "owner" and actor ~= "admin" then
		event.origin.send(st.error_reply(stanza, "auth", "forbidden"));
		return true;
	end
	-- The SDK names the member by its group nick, in the form of a JID of the app: {appkey}_{nick}@{domain}.
	local target;
	for jid in room:each_affiliation() do
		local nick = room:get_registered_nick(jid);
		if nick and (jid:match("^[^_]*_") or "") .. nick .. "@" .. jid_host(jid) == block.attr.nick then target = jid; end
	end
	room._data.jx_blocked = room._data.jx_blocked or {};
	room._data.jx_blocked[target or jid_bare(block.attr.nick)] = block.attr.xBlock;
	room:save(true);
	event.origin.send(st.reply(stanza));
	return true;
end, 1);

module:hook("muc-occupant-groupchat", function(event)
	local blocked = event.room._data.jx_blocked;
	if blocked and blocked[event.occupant.bare_jid] == "C" then
		event.origin.send(st.error_reply(event.stanza, "auth", "forbidden", "muted"));
		return true;
	end
end);

-- Leaving a group for good.
module:hook("iq-set/bare/jx:groupchat:leave:leave", function(event)
	local stanza = event.stanza;
	local room = mod_muc.get_room_from_jid(jid_bare(stanza.attr.to));
	if not room then
		event.origin.send(st.error_reply(stanza, "cancel", "item-not-found"));
		return true;
	end
	local jid = jid_bare(stanza.attr.from);
	room._jx_leaving = room._jx_leaving or {};
	room._jx_leaving[jid] = true;
	room:set_affiliation(true, jid, "none", "left");
	event.origin.send(st.reply(stanza));
	return true;
end);
