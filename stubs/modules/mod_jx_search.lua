-- Stand-in for the maker's user search at search.{domain}: XEP-0055 with a data form. The form
-- asks for a boolean Username and a text "search"; the answer lists, in a Username column, the
-- account nodes of the parent host that contain the search text.
local st = require "util.stanza";
local usermanager = require "core.usermanager";

local parent = module:get_option_string("jx_parent_host", (module.host:gsub("^search%.", "")));

module:hook("iq-get/host/jabber:iq:search:query", function(event)
	event.origin.send(st.reply(event.stanza):query("jabber:iq:search")
		:tag("x", { xmlns = "jabber:x:data", type = "form" })
			:tag("field", { var = "FORM_TYPE", type = "hidden" }):text_tag("value", "jabber:iq:search"):up()
			:tag("field", { var = "search", type = "text-single", label = "Search" }):up()
			:tag("field", { var = "Username", type = "boolean", label = "Username" }):text_tag("value", "1"):up());
	return true;
end);

module:hook("iq-set/host/jabber:iq:search:query", function(event)
	local form = event.stanza.tags[1]:get_child("x", "jabber:x:data");
	local text, by_name = "", false;
	for field in (form and form:childtags("field") or function() end) do
		local value = field:get_child_text("value") or "";
		if field.attr.var == "search" then text = value:lower(); end
		if field.attr.var == "Username" then by_name = value == "1" or value == "true"; end
	end
	local result = st.reply(event.stanza):query("jabber:iq:search")
		:tag("x", { xmlns = "jabber:x:data", type = "result" })
			:tag("field", { var = "FORM_TYPE", type = "hidden" }):text_tag("value", "jabber:iq:search"):up()
			:tag("reported"):tag("field", { var = "Username", type = "text-single", label = "Username" }):up():up();
	if by_name and text ~= "" then
		for node in usermanager.users(parent) do
			if node:find(text, 1, true) then
				result:tag("item"):tag("field", { var = "Username" }):text_tag("value", node):up():up();
			end
		end
	end
	event.origin.send(result);
	return true;
end);
