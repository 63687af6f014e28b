-- Stand-in for the maker's chat rooms at chatroom.{domain}: the rooms listed in the stand-in's
-- data file exist from the start, public, persistent and non-anonymous, and their info carries
-- the fields the SDK reads (muc#roominfo_subject, x_muc#room_maxuser, x_muc#room_owners, x-muc#roominfo_creationdate).
local json = require "util.json";
local datetime = require "util.datetime";

local mod_muc = module:depends("muc");
local parent = module.host:gsub("^chatroom%.", "");

local f = assert(io.open(module:get_option_string("jx_data"), "r"));
local data = json.decode(f:read("*a"));
f:close();

for _, spec in ipairs(data.chatrooms) do
	local jid = spec.roomName .. "@" .. module.host;
	local room = mod_muc.get_room_from_jid(jid) or mod_muc.create_room(jid);
	room:set_name(spec.subject);
	room:set_description(spec.description);
	room:set_subject(jid, spec.subject);
	room:set_public(true);
	room:set_persistent(true);
	room:set_whois("anyone");
	room._data.jx_maxusers = spec.maxUsers;
	room._data.jx_created = room._data.jx_created or os.time();
	room:set_affiliation(true, spec.owner .. "@" .. parent, "owner");
	room:save(true);
end

module:hook("muc-disco#info", function(event)
	local room = event.room;
	local owner = room:each_affiliation("owner")();
	table.insert(event.form, { name = "muc#roominfo_subject" });
	event.formdata["muc#roominfo_subject"] = select(2, room:get_subject());
	table.insert(event.form, { name = "x_muc#room_maxuser" });
	event.formdata["x_muc#room_maxuser"] = tostring(room._data.jx_maxusers or 0);
	table.insert(event.form, { name = "x_muc#room_owners" });
	event.formdata["x_muc#room_owners"] = owner;
	table.insert(event.form, { name = "x-muc#roominfo_creationdate" });
	event.formdata["x-muc#roominfo_creationdate"] = datetime.datetime(room._data.jx_created or os.time());
end);

-- A full room turns newcomers away.
module:hook("muc-occupant-pre-join", function(event)
	local room, max = event.room, event.room._data.jx_maxusers;
	local count = 0;
	for _ in room:each_occupant() do count = count + 1; end
	if max and count >= max then
		event.origin.send(require "util.stanza".error_reply(event.stanza, "auth", "forbidden", "room is full"));
		return true;
	end
end);
