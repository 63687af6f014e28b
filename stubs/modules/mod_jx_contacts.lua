-- Stand-in for what the maker's server did for contacts: when a user takes someone off the
-- roster, that person gets <message type='chat' from='{user}'><ts xmlns='urn:xmpp:xUnSubscribed'/>
-- </message>; and a user without a vCard has an empty one, not item-not-found.
local st = require "util.stanza";
local jid_split = require "util.jid".split;
local vcards = module:open_store("vcard");

module:hook("iq/bare/vcard-temp:vCard", function(event)
	local stanza = event.stanza;
	if stanza.attr.type ~= "get" then return; end
	local node = stanza.attr.to and jid_split(stanza.attr.to) or event.origin.username;
	if not vcards:get(node) then
		event.origin.send(st.reply(stanza):tag("vCard", { xmlns = "vcard-temp" }));
		return true;
	end
end, 1);

module:hook("roster-item-removed", function(event)
	local from = event.username .. "@" .. module.host;
	module:send(st.message({ type = "chat", from = from, to = event.jid, id = require "util.id".short() })
		:tag("ts", { xmlns = "urn:xmpp:xUnSubscribed" }));
end);
