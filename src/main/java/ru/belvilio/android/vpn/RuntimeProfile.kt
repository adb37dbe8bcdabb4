/*
 * Turns a profile JSON into the configuration the core starts with. It deep-copies the input,
 * checks outbound tags and dialerProxy chains, and replaces the source inbounds with a TUN inbound
 * and a password-protected local HTTP probe inbound. It then sets the TUN fd, turns off logging,
 * swaps any api section for a tagged metrics section, enables inbound stats and appends a dns
 * outbound. Routing gets two fixed rules first, followed by the original rules with the removed
 * inbound tags rewritten.
 */
package ru.belvilio.android.vpn

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object RuntimeProfile {
    const val TUN_TAG = "prime-android-tun"
    const val PROBE_TAG = "prime-android-probe"
    private const val DNS_TAG = "prime-android-dns"
    private const val METRICS_TAG = "prime-android-metrics"

    fun build(
        input: JSONObject,
        tunFd: Int,
        mtu: Int,
        metricsPort: Int,
        probePort: Int = metricsPort + 1,
        probeUser: String = "",
        probePassword: String = "",
    ): JSONObject {
        // Ports must be above the privileged range, and 1280 is the IPv6 minimum MTU.
        require(tunFd >= 0 && mtu >= 1280 && metricsPort in 1024..65535)
        // The default probePort is metricsPort + 1, so metricsPort 65535 gives 65536 and fails
        // here.
        require(probePort in 1024..65535 && probePort != metricsPort)
        require(probeUser.isNotBlank() && probePassword.isNotBlank()) { "Private probe credentials required" }
        // Parsing the string form makes a deep copy, so the edits below leave input untouched.
        val out = JSONObject(input.toString())
        validate(out)
        // build claims these tags itself, one for the dns outbound and one for the metrics routing
        // target, so a profile already using them would collide.
        val reserved = setOf(DNS_TAG, METRICS_TAG)
        val outbounds = out.getJSONArray("outbounds")
        for (i in 0 until outbounds.length()) {
            require(outbounds.getJSONObject(i).optString("tag") !in reserved)
        }
        // A missing inbounds array counts as empty, so no tags are remapped and the default
        // sniffing applies.
        val sourceInbounds = out.optJSONArray("inbounds") ?: JSONArray()
        // Исходные входы заменяются на TUN и пробный вход; правила с их тегами
        // переносятся на новые теги.
        val removedSourceTags = buildSet {
            for (i in 0 until sourceInbounds.length()) {
                sourceInbounds.optJSONObject(i)?.optString("tag")?.takeIf { it.isNotBlank() }?.let { add(it) }
            }
        }
        // Sniffing берётся из первого исходного входа, где он задан, иначе включается по умолчанию.
        val sniffing = (0 until sourceInbounds.length())
            .firstNotNullOfOrNull { sourceInbounds.optJSONObject(it)?.optJSONObject("sniffing") }
            ?: JSONObject()
                .put("enabled", true)
                .put("destOverride", JSONArray(listOf("http", "tls", "quic")))
                .put("routeOnly", true)
        // Each inbound gets its own copy of sniffing, so the two inbounds never share one JSON
        // node.
        out.put("inbounds", JSONArray().put(JSONObject()
            .put("tag", TUN_TAG).put("protocol", "tun")
            .put("settings", JSONObject().put("name", "primevpn").put("mtu", mtu).put("userLevel", 0))
            .put("sniffing", JSONObject(sniffing.toString())))
            // Приватный пробный HTTP-вход на 127.0.0.1 с логином и паролем.
            .put(JSONObject()
                .put("tag", PROBE_TAG).put("protocol", "http")
                .put("listen", "127.0.0.1").put("port", probePort)
                .put("settings", JSONObject()
                    .put("accounts", JSONArray().put(JSONObject()
                        .put("user", probeUser).put("pass", probePassword)))
                    .put("allowTransparent", false).put("userLevel", 0))
                .put("sniffing", JSONObject(sniffing.toString()))))
        // TUN-вход использует переданный файловый дескриптор.
        out.put("env", JSONObject().put("xray.tun.fd", tunFd.toString()))
        // Встроенный логгер ядра отключён полностью.
        out.put("log", JSONObject().put("loglevel", "none"))
        // Внешний API убирается; статистика отдаётся через служебный metrics-выход.
        val statsApiTag = out.optJSONObject("api")?.optString("tag")
        // The api tag is read before removal, so rules that route to it can be dropped below.
        out.remove("api")
        out.put("metrics", JSONObject().put("tag", METRICS_TAG))
        out.put("stats", out.optJSONObject("stats") ?: JSONObject())
        // policy and policy.system are reused when present, so their other keys survive.
        val policy = out.optJSONObject("policy") ?: JSONObject().also { out.put("policy", it) }
        val system = policy.optJSONObject("system") ?: JSONObject().also { policy.put("system", it) }
        system.put("statsInboundUplink", true).put("statsInboundDownlink", true)
        // This outbound is appended after validate ran, and the reserved-tag check above is what
        // prevents a duplicate.
        outbounds.put(JSONObject().put("tag", DNS_TAG).put("protocol", "dns"))
        val routing = out.optJSONObject("routing") ?: JSONObject().also { out.put("routing", it) }
        // The fixed rules come first, so probe requests to the metrics port and port-53 traffic
        // are matched before any profile rule.
        val rules = JSONArray()
            .put(JSONObject()
                .put("type", "field").put("inboundTag", JSONArray(listOf(PROBE_TAG)))
                .put("ip", JSONArray(listOf("127.0.0.1")))
                .put("port", metricsPort.toString()).put("outboundTag", METRICS_TAG))
            .put(JSONObject()
                .put("type", "field")
                .put("inboundTag", JSONArray(listOf(TUN_TAG, PROBE_TAG)))
                .put("port", "53").put("outboundTag", DNS_TAG))
        val oldRules = routing.optJSONArray("rules") ?: JSONArray()
        for (i in 0 until oldRules.length()) {
            val rule = oldRules.getJSONObject(i)
            // A rule whose outboundTag equals the old api tag is dropped together with the api
            // section.
            val builtInApiOutbound = !statsApiTag.isNullOrBlank() &&
                rule.optString("outboundTag") == statsApiTag
            if (!builtInApiOutbound) {
                rule.optJSONArray("inboundTag")?.let { array ->
                    val inbounds = buildSet {
                        for (j in 0 until array.length()) {
                            val tag = array.getString(j)
                            // Правила удалённых исходных входов переносятся на TUN и пробный вход.
                            if (tag in removedSourceTags) {
                                add(TUN_TAG)
                                add(PROBE_TAG)
                            } else add(tag)
                        }
                    }
                    rule.put("inboundTag", JSONArray(inbounds.toList()))
                }
                rules.put(rule)
            }
        }
        routing.put("rules", rules)
        return out
    }

    @Throws(JSONException::class)
    fun validate(config: JSONObject) {
        val outbounds = requireNotNull(config.optJSONArray("outbounds")) { "Missing outbounds" }
        require(outbounds.length() > 0)
        val tags = mutableSetOf<String>()
        val dependencies = mutableMapOf<String, String>()
        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.getJSONObject(i)
            val tag = outbound.optString("tag")
            // tags.add returns false on a repeat, so a second outbound with an existing tag fails
            // here.
            require(tag.isNotBlank() && tags.add(tag)) { "Missing or duplicate outbound tag" }
            require(!outbound.has("proxySettings")) { "Obsolete proxySettings" }
            val sockopt = outbound.optJSONObject("streamSettings")?.optJSONObject("sockopt")
            sockopt?.optString("dialerProxy")?.takeIf { it.isNotBlank() }?.let { dependencies[tag] = it }
        }
        // Each chain is followed to its end: with a→b→a, a is revisited and fails, while with
        // a→b→c the walk ends once c has no dialerProxy.
        for ((tag, dependency) in dependencies) {
            // Only the first hop is checked here, and later hops are checked when their own
            // entries are visited.
            require(dependency in tags) { "Missing chain dependency" }
            val visited = mutableSetOf(tag)
            var current: String? = dependency
            while (current != null) {
                require(visited.add(current)) { "Cyclic chain dependency" }
                current = dependencies[current]
            }
        }
    }
}
