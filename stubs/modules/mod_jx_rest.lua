-- Stand-in for the maker's REST, configuration (DMS) and file servers, on prosody's HTTP server:
-- /rest/... for the REST calls and /oss/... for uploads and downloads. Every answer is worked
-- out from the request, the accounts and tokens kept here, the XMPP server's own state and the
-- stand-in's data file (jx_data).
module:depends("http");

local json = require "util.json";
local hashes = require "util.hashes";
local uuid = require "util.uuid".generate;
local base64 = require "util.encodings".base64;
local random = require "util.random";
local http_util = require "util.http";
local array = require "util.array";

local accounts = module:open_store("jx_accounts");
local tokens = module:open_store("jx_tokens");
local owners = module:open_store("jx_token_owners");
local visitors = module:open_store("jx_visitor_info");
local pushes = module:open_store("jx_push");
local reports = module:open_store("jx_reports");
local history = module:open_store("jx_history");
local msgbox = module:open_store("jx_msgbox");
local satisfaction = module:open_store("jx_satisfaction");

local domain = module.host;
local http_base = module:get_option_string("jx_http", "http://127.0.0.1:5280");
local files_dir = module:get_option_string("jx_files");
local token_lifetime = 24 * 3600 * 1000;
local realm = domain;

local function load_data()
	local f = assert(io.open(module:get_option_string("jx_data"), "r"));
	local data = json.decode(f:read("*a"));
	f:close();
	return data;
end
local data = load_data();

local function now_ms() return math.floor(os.time() * 1000); end

local function reply(event, status, body)
	event.response.status_code = status;
	event.response.headers.content_type = "application/json; charset=utf-8";
	return json.encode(body);
end

local function ok(event, body)
	body.code = body.code or 200;
	body.message = body.message or "success";
	return reply(event, 200, body);
end

local function query(event)
	return http_util.formdecode(event.request.url.query or "") or {};
end

local function body_json(event)
	local body = event.request.body;
	if not body or body == "" then return {}; end
	return json.decode(body) or {};
end

-- The XMPP node of user u in the app org#app.
local function node_of(org, app, u)
	return (org .. "#" .. app .. "_" .. u):lower();
end

-- The account's token, issued anew only when the last one has expired.
local function issue_token(node)
	local token = tokens:get(node);
	if not token or token.expiry <= now_ms() then
		token = { token = uuid():gsub("-", ""), timestamp = now_ms(), expires = token_lifetime };
		token.expiry = token.timestamp + token.expires;
		tokens:set(node, token);
		owners:set(token.token, { node = node });
	end
	return token;
end

-- The account that holds this unexpired token, if any.
local function token_owner(token)
	if not token then return nil; end
	local owner = owners:get(token);
	local current = owner and tokens:get(owner.node);
	if current and current.token == token and current.expiry > now_ms() then
		return owner.node;
	end
end

local function caller(event)
	return token_owner(event.request.headers.x_token);
end

local issued_nonces = {};
local function digest_params(header)
	local params = {};
	for k, v in (header or ""):gmatch('(%w+)="?([^",]*)"?') do params[k] = v; end
	return params;
end

local handlers = {};

-- The server topology; every host is this machine.
handlers["GET userconfig/configInfo"] = function(event)
	local ip, http_port = "127.0.0.1", module:get_option_number("jx_http_port", 5280);
	local xmpp_port = module:get_option_number("jx_c2s_port", 5222);
	return ok(event, {
		version = tostring(data.version or 1), validity = now_ms() + 24 * 3600 * 1000, timestamp = now_ms(),
		im = { { domain = domain, ip = ip, port = xmpp_port } };
		rest = { { domain = domain, ip = ip, port = http_port, protocol = "http" } };
		leaveMsg = { { domain = domain, ip = ip, port = http_port, protocol = "http" } };
		oss = { url = http_base .. "/oss", secret = "" };
		ft = data.fileLimits;
	});
end

-- The SDK's rule for user names: ASCII letters, digits and underscores, and CJK U+4E00 to U+9FA5,
-- with no underscore at either end.
local function allowed_username(name)
	if not name or not utf8.len(name) or name == "" or name:match("^_") or name:match("_$") then return false; end
	for _, c in utf8.codes(name) do
		if not ((c < 128 and string.char(c):match("[%w_]")) or (c >= 0x4E00 and c <= 0x9FA5)) then return false; end
	end
	return true;
end

-- A new account.
handlers["POST users"] = function(event, org, app)
	local body = body_json(event);
	local username = body.username;
	if not allowed_username(username) then
		return reply(event, 200, { code = 400, message = "illegal username" });
	end
	local node = node_of(org, app, username);
	if accounts:get(node) then
		return reply(event, 200, { code = 409, message = "user exists" });
	end
	accounts:set(node, { password = body.password, name = body.name });
	return ok(event, {});
end

-- A visitor known by the app's customer id; the account is made on first use.
handlers["GET mcsusers/getTokenByCustomId"] = function(event, org, app)
	local cid = query(event).customId;
	if not cid or cid == "" then return reply(event, 400, { code = 400, message = "no customId" }); end
	local node = node_of(org, app, cid);
	if not accounts:get(node) then accounts:set(node, { customId = cid }); end
	local token = issue_token(node);
	return ok(event, { receipt = { username = cid:lower(), token = token.token } });
end

-- The visitor's CRM profile.
handlers["POST mcsusers/visitorInfo"] = function(event)
	local node = caller(event);
	if not node then return reply(event, 401, { code = 401, message = "unauthorized" }); end
	visitors:set(node, body_json(event));
	return ok(event, {});
end

-- The app's developer configuration.
handlers["GET developer/config"] = function(event)
	if not caller(event) then return reply(event, 401, { code = 401, message = "unauthorized" }); end
	return ok(event, { developerConfig = data.developerConfig });
end

-- Quick questions of a suborg (or of the org).
handlers["GET quickquestion/APP"] = function(event, org)
	if not caller(event) then return reply(event, 401, { code = 401, message = "unauthorized" }); end
	local list = array();
	for _, question in ipairs(data.quickQuestions[query(event).suborgId or org] or {}) do
		list[#list + 1] = { question = question.question };
	end
	return ok(event, { questionList = list });
end

-- The satisfaction survey.
handlers["GET satisfy"] = function(event)
	if not caller(event) then return reply(event, 401, { code = 401, message = "unauthorized" }); end
	local survey = {};
	for k, v in pairs(data.satisfy) do survey[k] = v; end
	return ok(event, survey);
end

-- The directories of public groups and of chat rooms, read from the MUC services.
local function directory(service, list_key, group)
	return function(event, org, app)
		if not caller(event) then return reply(event, 401, { code = 401, message = "unauthorized" }); end
		local q = query(event);
		local start, count = (q.limit or "0,20"):match("^(%d+),(%d+)$");
		start, count = tonumber(start) or 0, tonumber(count) or 20;
		local name = q.name and q.name:lower();
		local found = {};
		for room in prosody.hosts[service .. "." .. domain].modules.muc.each_room() do
			local id = room.jid:match("^[^@]+");
			local subject = room:get_name() or id;
			if room:get_public() and (not name or (id .. " " .. subject):lower():find(name, 1, true)) then
				found[#found + 1] = { [group and "groupName" or "roomName"] = id, subject = subject };
			end
		end
		table.sort(found, function(a, b) return a.subject < b.subject; end);
		local page = array();
		for i = start + 1, math.min(#found, start + count) do page:push(found[i]); end
		return ok(event, { numResults = #page, startIndex = start, timestamp = now_ms(), orgName = org,
			appName = app, [list_key] = page });
	end
end
handlers["GET chatrooms"] = directory("chatroom", "chatrooms", false);
handlers["GET groupchats"] = directory("groupchat", "groupchats", true);

-- The workgroups of a suborg.
handlers["GET workgroups"] = function(event)
	if not caller(event) then return reply(event, 401, { code = 401, message = "unauthorized" }); end
	local list = array();
	for _, workgroup in ipairs((data.suborgs[query(event).suborgId or ""] or { workgroups = {} }).workgroups) do
		list:push({ workgroupName = workgroup.workgroupName, displayName = workgroup.displayName });
	end
	return ok(event, { workgroups = list });
end

-- Where requests go when the first workgroup has no one.
handlers["GET imroutes"] = function(event)
	if not caller(event) then return reply(event, 401, { code = 401, message = "unauthorized" }); end
	return ok(event, { imroutes = data.imroutes });
end

-- A satisfaction score, and a survey opened for a session.
handlers["PUT satisfy/*"] = function(event, org, app, id)
	local node = caller(event);
	if not node then return reply(event, 401, { code = 401, message = "unauthorized" }); end
	local body = body_json(event);
	satisfaction:set(node, { id = id, option = body.satisfyOptionId, suborgId = body.suborgId, opened = (satisfaction:get(node) or {}).opened });
	return ok(event, {});
end
handlers["POST satisfy/*"] = function(event, org, app, id)
	local node = caller(event);
	if not node then return reply(event, 401, { code = 401, message = "unauthorized" }); end
	local record = satisfaction:get(node) or {};
	record.opened = (record.opened or 0) + 1;
	record.session = id;
	satisfaction:set(node, record);
	return ok(event, {});
end

-- The visitor's message box: the leave-message notices agents sent it.
handlers["GET visitor/msgbox/getUnreadCount"] = function(event)
	local node = caller(event);
	if not node then return reply(event, 401, { code = 401, message = "unauthorized" }); end
	local unread = 0;
	for _, item in ipairs(msgbox:get(node) or {}) do
		if not item.read and item.suborgId == query(event).suborgId then unread = unread + 1; end
	end
	return ok(event, { receipt = { unreadCount = unread } });
end
handlers["GET visitor/msgbox/getMessageList"] = function(event)
	local node = caller(event);
	if not node then return reply(event, 401, { code = 401, message = "unauthorized" }); end
	local q, list = query(event), array();
	local start, limit = tonumber(q.start) or 0, tonumber(q.limit) or 20;
	local items = {};
	for _, item in ipairs(msgbox:get(node) or {}) do
		if item.suborgId == q.suborgId then items[#items + 1] = item; end
	end
	for i = start + 1, math.min(#items, start + limit) do
		local item = items[i];
		list:push({ workgroupJID = item.workgroupJID, agentName = item.agentName, content = item.content,
			creationTime = os.date("!%Y-%m-%d %H:%M:%S", item.time) });
	end
	return ok(event, { list = list });
end
handlers["GET visitor/msgbox/markAllAsRead"] = function(event)
	local node = caller(event);
	if not node then return reply(event, 401, { code = 401, message = "unauthorized" }); end
	local items = msgbox:get(node) or {};
	for _, item in ipairs(items) do
		if item.suborgId == query(event).suborgId then item.read = true; end
	end
	msgbox:set(node, items);
	return ok(event, {});
end

-- A leave-message notice from an agent to a visitor goes into the visitor's message box.
module:hook("pre-message/bare", function(event)
	local stanza = event.stanza;
	local text = stanza:get_child_text("text", "jx:agent:leaveMessage");
	local notice = text and json.decode(text);
	if not notice then return; end
	local node = require "util.jid".node(stanza.attr.to);
	local items = msgbox:get(node) or {};
	local suborg;
	for id, spec in pairs(data.suborgs) do
		for _, workgroup in ipairs(spec.workgroups) do
			if (notice.WorkgroupJID or ""):find("_" .. workgroup.workgroupName, 1, true) then suborg = id; end
		end
	end
	items[#items + 1] = { workgroupJID = notice.WorkgroupJID, agentName = require "util.jid".node(stanza.attr.from),
		content = notice.Content, time = os.time(), suborgId = suborg };
	msgbox:set(node, items);
end);

-- A device's push token.
handlers["POST push/save"] = function(event, org, app, user)
	local node = caller(event);
	if not node or node ~= node_of(org, app, user) then return reply(event, 401, { code = 401, message = "unauthorized" }); end
	local body = body_json(event);
	pushes:set(node, { channelNo = body.channelNo, os = body.os, deviceToken = body.deviceToken });
	return ok(event, {});
end

handlers["DELETE push"] = function(event, org, app, user)
	local node = caller(event);
	if not node or node ~= node_of(org, app, user) then return reply(event, 401, { code = 401, message = "unauthorized" }); end
	pushes:set(node, nil);
	return ok(event, {});
end

-- A bug report or other feedback.
local function report(kind)
	return function(event, org, app)
		local body = body_json(event);
		if not body.title or body.title == "" then return reply(event, 400, { code = 400, message = "no title" }); end
		reports:append(org .. "#" .. app, nil, { kind = kind, title = body.title, content = body.content,
			username = body.username, time = now_ms() });
		return ok(event, {});
	end
end
handlers["POST bugs"] = report("bug");
handlers["POST feedback"] = report("feedback");

local function route(event, path)
	local method = event.request.method;
	-- The password token, behind an HTTP digest challenge (a base64 nonce, "=" padding and all).
	if path == "im/token" and method == "GET" then
		local params = digest_params(event.request.headers.authorization);
		local account = params.username and accounts:get(params.username:lower());
		if not params.response or not account then
			if params.response then return reply(event, 403, { code = 403, message = "user not exist" }); end
			local nonce = base64.encode(random.bytes(16));
			issued_nonces[nonce] = true;
			event.response.headers.www_authenticate = ('Digest realm="%s",nonce="%s",qop="auth",opaque="%s"')
				:format(realm, nonce, uuid():gsub("-", ""));
			return reply(event, 401, { code = 401, message = "unauthorized" });
		end
		local ha1 = hashes.md5(params.username .. ":" .. params.realm .. ":" .. (account.password or ""), true);
		local ha2 = hashes.md5("GET:" .. params.uri, true);
		local expected = hashes.md5(table.concat({ ha1, params.nonce, params.nc, params.cnonce, params.qop, ha2 }, ":"), true);
		if not issued_nonces[params.nonce] or expected ~= params.response then
			return reply(event, 401, { code = 401, message = "wrong password" });
		end
		local token = issue_token(params.username:lower());
		return ok(event, { timestamp = token.timestamp, expires = token.expires, token = token.token });
	end
	-- A token the app got for its user, checked and handed back.
	local org, app, user = path:match("^([^/]+)/([^/]+)/mcsusers/([^/]+)/token$");
	if org and method == "GET" and user ~= "getTokenByCustomId" then
		local node = token_owner(event.request.headers.x_token);
		if not node or node ~= node_of(org, app, user) then
			return reply(event, 401, { code = 401, message = "invalid token" });
		end
		return ok(event, { receipt = { username = user:lower(), token = tokens:get(node).token } });
	end
	-- The agent a suborg's visitors are bound to.
	local org_of_agents, suborg = path:match("^([^/]+)/agents/([^/]+)/workgroup$");
	if suborg and method == "GET" then
		if not caller(event) then return reply(event, 401, { code = 401, message = "unauthorized" }); end
		return reply(event, 200, (data.suborgs[suborg] or {}).exclusiveAgent or {});
	end
	-- What customer service said with a visitor.
	local h_org, h_app, h_user = path:match("^([^/]+)/([^/]+)/users/([^/]+)/messages/mcs$");
	if h_user and method == "GET" then
		local node = caller(event);
		if not node or node ~= node_of(h_org, h_app, h_user) then return reply(event, 401, { code = 401, message = "unauthorized" }); end
		local q = query(event);
		local count = tonumber((q.limit or "0,20"):match(",(%d+)$")) or 20;
		local before = tonumber(q.before);
		local picked = {};
		for _, entry in ipairs(history:get(node) or {}) do
			if entry.suborg == q.suborgId and (not before or entry.timestamp < before) then picked[#picked + 1] = entry; end
		end
		local logs = array();
		for i = math.max(1, #picked - count + 1), #picked do
			local entry = picked[i];
			logs:push({ id = entry.id, type = "chat", from = entry.from, to = entry.to, timestamp = entry.timestamp, body = entry.body });
		end
		return ok(event, { chatLogs = logs });
	end
	local o, a, rest = path:match("^([^/]+)/([^/]+)/(.+)$");
	local handler = o and handlers[method .. " " .. rest];
	if handler then return handler(event, o, a); end
	local base, id = (rest or ""):match("^(.-)/([^/]+)$");
	handler = base and handlers[method .. " " .. base .. "/*"];
	if handler then return handler(event, o, a, id); end
	-- per-user paths: {org}/{app}/{user}/push...
	local u, tail = (rest or ""):match("^([^/]+)/(push.*)$");
	handler = u and handlers[method .. " " .. tail];
	if handler then return handler(event, o, a, u); end
	return reply(event, 404, { code = 404, message = "no such path: " .. path });
end

module:provides("http", {
	name = "jx_rest";
	route = { ["GET /*"] = route; ["POST /*"] = route; ["PUT /*"] = route; ["DELETE /*"] = route };
});

-- Uploads (multipart, part "file") and downloads of what was uploaded.
local function upload(event)
	local token = (event.request.headers.x_token or ""):match("^([^%$]+)");
	if not token_owner(token) then return reply(event, 401, { code = 401, message = "unauthorized" }); end
	local boundary = (event.request.headers.content_type or ""):match("boundary=\"?([^\";]+)");
	local body = event.request.body or "";
	local delimiter = "\r\n--" .. (boundary or "");
	local start = boundary and body:find(delimiter:sub(3), 1, true);
	while start do
		local head_end = body:find("\r\n\r\n", start, true);
		local next_part = head_end and body:find(delimiter, head_end, true);
		if not next_part then break; end
		local filename = body:sub(start, head_end):match('name="file"; filename="([^"]*)"');
		if filename then
			local content = body:sub(head_end + 4, next_part - 1);
			local name = uuid():gsub("-", "") .. (filename:match("%.[%w]+$") or "");
			local f = assert(io.open(files_dir .. "/" .. name, "wb"));
			f:write(content);
			f:close();
			return reply(event, 200, { code = 10000, remoteURL = http_base .. "/oss/files/" .. name,
				fileName = filename, fileSize = #content, expiredTime = now_ms() + 7 * 24 * 3600 * 1000 });
		end
		start = next_part + 2;
	end
	return reply(event, 400, { code = 400, message = "no file part" });
end

local function download(event, name)
	local f = name:match("^[%w%.]+$") and io.open(files_dir .. "/" .. name, "rb");
	if not f then return 404; end
	local content = f:read("*a");
	f:close();
	event.response.headers.content_type = "application/octet-stream";
	return content;
end

module:provides("http", {
	name = "jx_oss";
	route = { ["POST /upload"] = upload; ["GET /files/*"] = download };
});

module:log("info", "REST stand-in on %s", http_base);
