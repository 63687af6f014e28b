-- Stand-in for the maker's customer-service session rooms at wkgroup.{domain}, on prosody's MUC:
-- a visitor ends the session (<end xmlns='jx:mcs:session'/>: the room is destroyed) or leaves it
-- (<leave xmlns='jx:groupchat:leave'/>), its typing notices reach the others in the room, and
-- what the room carries is kept for the REST history.
local st = require "util.stanza";
local jid_bare, jid_node, jid_resource = require "util.jid".bare, require "util.jid".node, require "util.jid".resource;
local storagemanager = require "core.storagemanager";

local mod_muc = module:depends("muc");
local parent = module.host:gsub("^wkgroup%.", "");
-- Opened on first use: the parent host may not be up yet when this module loads.
local history_store;
local function history()
	history_store = history_store or storagemanager.open(parent, "jx_history");
	return history_store;
end

local function room_of(event)
	local room = mod_muc.get_room_from_jid(jid_bare(event.stanza.attr.to));
	if not room then
		event.origin.send(st.error_reply(event.stanza, "cancel", "item-not-found"));
	end
	return room;
end

module:hook("iq-set/bare/jx:mcs:session:end", function(event)
	local room = room_of(event);
	if room then
		event.origin.send(st.reply(event.stanza));
		room:destroy(nil, "session ended");
	end
	return true;
end);

module:hook("iq-set/bare/jx:groupchat:leave:leave", function(event)
	if room_of(event) then
		event.origin.send(st.reply(event.stanza));
	end
	return true;
end);

-- What the visitor is typing goes to the others in the room as it came.
module:hook("message/bare", function(event)
	local stanza = event.stanza;
	if stanza.attr.type ~= "normal" or not stanza:get_child("sp", "urn:xmpp:prepare") then return; end
	local room = mod_muc.get_room_from_jid(jid_bare(stanza.attr.to));
	local from = room and room:get_occupant_jid(stanza.attr.from);
	if not from then return; end
	for nick, occupant in room:each_occupant() do
		if nick ~= from then
			local copy = st.clone(stanza);
			copy.attr.from = from;
			room:route_to_occupant(occupant, copy);
		end
	end
	return true;
end, 10);

-- An occupant's presence names it: its nick in the muc#user item, which is where the SDK reads the
-- agent's name from.
module:hook("muc-build-occupant-presence", function(event)
	if event.stanza.attr.type ~= "unavailable" and not event.nick and event.occupant then
		event.nick = jid_resource(event.occupant.nick);
	end
end);

module:hook("muc-broadcast-message", function(event)
	local room, stanza = event.room, event.stanza;
	local session = room._data.jx_session;
	local body = stanza:get_child_text("body");
	if not session or not body then return; end
	local node = jid_node(session.visitor);
	local log = history():get(node) or {};
	local sender = room:get_occupant_by_nick(stanza.attr.from);
	log[#log + 1] = { id = stanza.attr.id, suborg = session.suborg, body = body, timestamp = os.time() * 1000,
		from = sender and sender.bare_jid or stanza.attr.from, to = room.jid };
	history():set(node, log);
end);
