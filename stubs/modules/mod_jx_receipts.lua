-- Stand-in for the maker's server receipts: every chat or groupchat message a client sends with an
-- id and a body is acknowledged to the sender with
-- <message type='normal'><received xmlns='urn:xmpp:receipts' id='...'/></message>, as the SDK
-- waits for one whether or not the peer is online. A chat message to a user of this host who
-- does not exist is not acknowledged: the server bounces it with an error instead.
local st = require "util.stanza";
local jid_split = require "util.jid".split;
local user_exists = require "core.usermanager".user_exists;

local function ack(event)
	local origin, stanza = event.origin, event.stanza;
	if origin.type ~= "c2s" or not stanza.attr.id or not stanza:get_child("body") then return; end
	local type = stanza.attr.type;
	if type ~= "chat" and type ~= "groupchat" then return; end
	local node, host = jid_split(stanza.attr.to);
	if type == "chat" and host == module.host and not (node and user_exists(node, host)) then return; end
	origin.send(st.message({ type = "normal", to = origin.full_jid, from = module.host })
		:tag("received", { xmlns = "urn:xmpp:receipts", id = stanza.attr.id }));
end

module:hook("pre-message/bare", ack, 10);
module:hook("pre-message/full", ack, 10);
module:hook("pre-message/host", ack, 10);
