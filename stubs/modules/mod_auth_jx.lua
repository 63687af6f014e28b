-- Stand-in for the maker's IM server login: accounts are those the REST stand-in created, and the
-- XMPP password is the token it issued for the account, while that token is unexpired.
local new_sasl = require "util.sasl".new;

local accounts = module:open_store("jx_accounts");
local tokens = module:open_store("jx_tokens");

local provider = {};

function provider.test_password(username, password)
	local token = tokens:get(username);
	return token ~= nil and token.token == password and token.expiry > os.time() * 1000;
end

function provider.user_exists(username)
	return accounts:get(username) ~= nil;
end

function provider.set_password(username, password)
	local account = accounts:get(username);
	if not account then return nil, "user-not-found"; end
	account.password = password;
	return accounts:set(username, account);
end

function provider.create_user(username, password)
	return accounts:set(username, { password = password });
end

function provider.delete_user(username)
	tokens:set(username, nil);
	return accounts:set(username, nil);
end

function provider.users()
	return accounts:users();
end

function provider.get_sasl_handler()
	return new_sasl(module.host, {
		plain_test = function(_, username, password)
			return provider.test_password(username, password), true;
		end;
	});
end

module:provides("auth", provider);
