/*
 * Stands in for the phone's "AndroidCAStore" key store (the host's part, not zoe's): a security
 * provider that the host registers, whose aliases are the system's certificates ("system:", none
 * here) and the ones that the host file's `cert:` lines add ("user:").
 */
package standin.host

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.Security
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date
import java.util.Enumeration

class HostCaStore(private val added: List<Certificate>) : KeyStoreSpi() {
    private val byAlias = added.mapIndexed { i, c -> "user:${Integer.toHexString(c.hashCode())}.$i" to c }.toMap()

    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(byAlias.keys)
    override fun engineGetCertificate(alias: String): Certificate? = byAlias[alias]
    override fun engineContainsAlias(alias: String) = alias in byAlias
    override fun engineSize() = byAlias.size
    override fun engineIsCertificateEntry(alias: String) = alias in byAlias
    override fun engineIsKeyEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = byAlias.entries.firstOrNull { it.value == cert }?.key
    override fun engineGetKey(alias: String, password: CharArray?): Key? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = readOnly()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = readOnly()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = readOnly()
    override fun engineDeleteEntry(alias: String) = readOnly()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = readOnly()
    private fun readOnly(): Nothing = throw UnsupportedOperationException("AndroidCAStore is read-only here")

    companion object {
        private const val NAME = "HostCAStore"

        /** Registers the key store with [added] as the certificates someone added, in place of an earlier one. */
        fun register(added: List<Certificate>) {
            Security.removeProvider(NAME)
            Security.addProvider(object : Provider(NAME, "1.0", "the phone's AndroidCAStore on the host") {
                init {
                    putService(object : Service(this, "KeyStore", "AndroidCAStore", HostCaStore::class.java.name, null, null) {
                        override fun newInstance(constructorParameter: Any?) = HostCaStore(added.toList())
                    })
                }
            })
        }
    }
}
