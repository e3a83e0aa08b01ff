-- Stand-in chat server for Pica (not the maker's server): prosody configuration used by
-- stubs/run. Loopback only, memory storage, no s2s, no HTTP. stubs/run sets PICA_RUN (the
-- git-ignored stubs/.run folder holding pid, data and the certificate made at setup) and
-- PICA_COMPONENT_SECRET (the secret of the external component, generated there too).

local run = ENV_PICA_RUN

run_as_root = true            -- CI runs everything as root
pidfile = run .. "/prosody.pid"
data_path = run .. "/data"
certificates = run .. "/certs"
log = { info = "*console" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
component_ports = { 5347 }
component_interface = "127.0.0.1"
http_ports = { }
https_ports = { }

modules_enabled = {
	"roster"; "saslauth"; "tls"; "disco"; "register"; "vcard"; "private";
	"blocklist"; "ping"; "offline"; "posix";
}
modules_disabled = { "s2s" }

allow_registration = true
c2s_require_encryption = false          -- the app asks for STARTTLS itself; the component's own
allow_unencrypted_plain_auth = true     -- Smack logins go over plain loopback
authentication = "internal_plain"
storage = "memory"

VirtualHost "chat.messenger.example"

Component "conference.chat.messenger.example" "muc"
	restrict_room_creation = false
	muc_room_locking = false

Component "pica.chat.messenger.example"
	component_secret = ENV_PICA_COMPONENT_SECRET
