-- Stand-in for the maker's customer-service workgroups at workgroup.{domain}: a visitor joins the
-- queue of {appkey}_{skills}@workgroup.{domain} (<join-queue type='1|2|3' agent='...'/>). With an
-- agent of the workgroup online, the visitor gets a queue-status, then an invitation, from a new
-- session room at wkgroup.{domain}, carrying the workgroup, the session and the suborg; the agent is
-- invited into the same room. With none, a workgroup that has a robot answers with
-- <robot xmlns='jx:mcs:robot' username='robot@workgroup.{domain}'/>, else service-unavailable
-- (with the suborg's offlineReception prompt, if it has one). The robot answers a visitor's
-- questions from the suborg's quick questions, marked robot in the body's ext. Agents and
-- workgroups come from jx_data.
local st = require "util.stanza";
local json = require "util.json";
local jid_bare, jid_node = require "util.jid".bare, require "util.jid".node;
local new_id = require "util.id".short;
local storagemanager = require "core.storagemanager";

local parent = module.host:gsub("^workgroup%.", "");
local sessions_host = "wkgroup." .. parent;
local robot_jid = "robot@" .. module.host;
-- Opened on first use: the parent host may not be up yet when this module loads.
local history_store;
local function history()
	history_store = history_store or storagemanager.open(parent, "jx_history");
	return history_store;
end

local f = assert(io.open(module:get_option_string("jx_data"), "r"));
local data = json.decode(f:read("*a"));
f:close();

local function workgroup_of(node)
	local skills = node and node:match("_(.+)$");
	for suborg, spec in pairs(data.suborgs) do
		for _, workgroup in ipairs(spec.workgroups) do
			if workgroup.workgroupName == skills then return workgroup, suborg; end
		end
	end
end

local function online_agent(workgroup, wanted)
	for _, agent in ipairs(workgroup.agents or {}) do
		local jid = agent .. "@" .. parent;
		-- The agent asked for may be named by its node or by its JID.
		if (not wanted or wanted == "" or jid_bare(wanted:find("@") and wanted or wanted .. "@" .. parent) == jid) and next(prosody.hosts[parent].sessions[agent] or {}) then
			return jid;
		end
	end
end

-- What a visitor said and was told, kept for the REST history.
local function remember(visitor, entry)
	local node = jid_node(visitor);
	local log = history():get(node) or {};
	log[#log + 1] = entry;
	history():set(node, log);
end

module:hook("iq-set/bare/http://jabber.org/protocol/workgroup:join-queue", function(event)
	local stanza, origin = event.stanza, event.origin;
	local workgroup, suborg = workgroup_of(jid_node(stanza.attr.to));
	if not workgroup then
		origin.send(st.error_reply(stanza, "cancel", "item-not-found"));
		return true;
	end
	local query = stanza.tags[1];
	local agent = query.attr.type ~= "3" and online_agent(workgroup, query.attr.agent);
	if not agent then
		if workgroup.robot then
			origin.send(st.reply(stanza):tag("robot", { xmlns = "jx:mcs:robot", username = robot_jid, nickname = "Robot" }));
			return true;
		end
		local reply = st.error_reply(stanza, "cancel", "service-unavailable");
		local prompt = data.suborgs[suborg].offlinePrompt;
		if prompt then
			reply:get_child("error"):tag("offlineReception", { xmlns = "jx:mcs:offlineReception", prompt = prompt });
		end
		origin.send(reply);
		return true;
	end
	origin.send(st.reply(stanza));
	local visitor, workgroup_jid = stanza.attr.from, jid_bare(stanza.attr.to);
	-- The visitor's place is behind the workgroup's sessions still open, at 30 s each.
	local position = 1;
	for room in prosody.hosts[sessions_host].modules.muc.each_room() do
		if room._data.jx_session and room._data.jx_session.workgroup == workgroup_jid then position = position + 1; end
	end
	module:send(st.message({ from = workgroup_jid, to = visitor })
		:tag("queue-status", { xmlns = "http://jabber.org/protocol/workgroup" })
			:text_tag("position", tostring(position)):text_tag("time", tostring(position * 30)));
	local session = new_id():lower();
	local room_jid = session .. "@" .. sessions_host;
	local room = prosody.hosts[sessions_host].modules.muc.create_room(room_jid);
	room:set_whois("anyone");
	room:set_persistent(true);
	room._data.jx_session = { visitor = jid_bare(visitor), suborg = suborg, workgroup = workgroup_jid };
	room:set_affiliation(true, agent, "owner");
	room:save(true);
	for _, to in ipairs({ agent, visitor }) do
		module:send(st.message({ from = room_jid, to = to, id = new_id() })
			:tag("x", { xmlns = "http://jabber.org/protocol/muc#user" })
				:tag("invite", { from = to == agent and workgroup_jid or agent }):up():up()
			:tag("workgroup", { xmlns = "http://jabber.org/protocol/workgroup", jid = workgroup_jid }):up()
			:tag("session", { xmlns = "http://jivesoftware.com/protocol/workgroup", id = session }):up()
			:tag("sp", { xmlns = "urn:xmpp:suborg", suborgId = suborg }));
	end
	return true;
end);

module:hook("iq-set/bare/http://jabber.org/protocol/workgroup:depart-queue", function(event)
	event.origin.send(st.reply(event.stanza));
	return true;
end);

-- The robot: the answer of the suborg's quick question that the text names, or the list of them.
module:hook("message/bare", function(event)
	local stanza = event.stanza;
	if stanza.attr.to ~= robot_jid or stanza.attr.type == "error" then return; end
	local body = json.decode(stanza:get_child_text("body") or "");
	local text = body and body.body and body.body.msg;
	if not text then return true; end
	local sp = stanza:get_child("sp", "urn:xmpp:suborg");
	local suborg = sp and sp.attr.suborgId;
	local questions = data.quickQuestions[suborg or ""] or {};
	local answer;
	for _, question in ipairs(questions) do
		if question.question:lower():find(text:lower(), 1, true) or text:lower():find(question.question:lower(), 1, true) then
			answer = question.answer;
		end
	end
	if not answer then
		local asked = {};
		for _, question in ipairs(questions) do asked[#asked + 1] = question.question; end
		answer = "I can help with: " .. table.concat(asked, " / ");
	end
	local visitor = stanza.attr.from;
	local reply_body = json.encode({ from = "robot", to = jid_node(visitor), body = { type = 1, msg = answer },
		ext = { robot = true } });
	module:send(st.message({ type = "chat", from = robot_jid, to = visitor, id = new_id() })
		:text_tag("body", reply_body)
		:tag("robot", { xmlns = "jx:mcs:robot" }):up()
		:tag("sp", { xmlns = "urn:xmpp:suborg", suborgId = suborg }));
	local now = os.time() * 1000;
	remember(visitor, { id = stanza.attr.id, suborg = suborg, from = jid_bare(visitor), to = robot_jid, timestamp = now,
		body = stanza:get_child_text("body") });
	remember(visitor, { id = new_id(), suborg = suborg, from = robot_jid, to = jid_bare(visitor), timestamp = now + 1,
		body = reply_body });
	return true;
end);
