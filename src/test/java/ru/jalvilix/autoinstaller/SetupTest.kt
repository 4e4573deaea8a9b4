/*
 * Tests Setup end to end by starting it in a child JVM with a chosen os.name, in a temporary
 * working directory, then reading the Apache config, site folders and web root it writes. prepare
 * seeds state that a successful run must replace. install writes the vps-install.sh settings and
 * fails the test on a nonzero exit. snapshot records paths and contents so refused runs can be
 * shown to change nothing. All tests act on the machine's real files, so each sees what earlier
 * runs left behind.
 */
package ru.jalvilix.autoinstaller

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

// Runs the installer as a user would, in a child JVM, on the real Apache files of this machine (as root).
class SetupTest {
	@TempDir
	lateinit var dir: File
	
	private val conf = File("/etc/apache2/apache2.conf")
	private val available = File("/etc/apache2/sites-available")
	private val enabled = File("/etc/apache2/sites-enabled")
	private val html = File("/var/www/html")
	/**
	 * main_path and lar_path join as portal/core in the rewrite target and the update script, as
	 * the later assertions expect.
	 */
	private val vars = "main_path=\"portal\";\nlar_path=\"core\";\n"
	
	// An extra site in both folders, and access denied in the <Directory /var/www/> block.
	private fun prepare() {
		File(available, "extra.conf").writeText("# extra\n")
		File(enabled, "extra.conf").writeText("# extra\n")
		// The lazy [^<]*? cannot cross a '<', so only the Require inside the /var/www/ Directory
		// block is rewritten, and $1 keeps the text before it.
		conf.writeText(conf.readText().replace(Regex("(<Directory /var/www/>[^<]*?)Require all \\w+"), "$1Require all denied"))
	}
	
	/**
	 * A null settings writes no vps-install.sh, which gives the missing-file refusal. os sets
	 * os.name only in the child JVM.
	 */
	private fun install(settings: String?, vararg args: String, os: String = "Linux"): String {
		if (settings != null)
			File(dir, "vps-install.sh").writeText(settings)
		val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-Dos.name=$os",
			"-cp", System.getProperty("java.class.path"), Setup::class.java.name, *args)
			.directory(dir).redirectErrorStream(true).start()
		// Reading all output before waitFor drains the pipe so the child cannot stall on a full
		// buffer. Merged stderr lands in out too.
		val out = process.inputStream.bufferedReader().readText()
		// Refusals must also exit 0, since refusalsLeaveEverythingAsItWas goes through this check.
		assertEquals(0, process.waitFor(), out)
		return out
	}
	
	/**
	 * Directories add only their path, so equal lists mean no file under the four roots was added,
	 * removed or edited. conf, being a file, walks to itself.
	 */
	private fun snapshot() = listOf(conf, available, enabled, html).flatMap { root ->
		root.walk().map { it.path + "\n" + if (it.isFile) it.readText() else "" }.toList()
	}
	
	@Test
	fun httpReplacesSitesGrantsAccessAndWritesRootFiles() {
		prepare()
		install(vars, "portal.test")
		for (folder in listOf(available, enabled))
			assertEquals(listOf("portal.test.conf"), folder.list()!!.toList())
		val site = File(enabled, "portal.test.conf").readText()
		assertTrue(site.contains("<VirtualHost _default_:80>") && site.contains("ServerName      portal.test"), site)
		assertFalse(site.contains(":443"), site)
		assertTrue(Regex("<Directory /var/www/>[^<]*Require all granted").containsMatchIn(conf.readText()))
		val htaccess = File(html, ".htaccess").readText()
		assertTrue(htaccess.contains("RewriteRule ^(.*)$ portal/core/public/$1 [L]"), htaccess)
		assertFalse(htaccess.contains("https"), htaccess)
		val update = File(html, "update.sh").readText()
		assertTrue(update.contains("cd /var/www/html/portal/\ngit reset --hard\ngit pull --all\ncd core\nphp artisan migrate\n"), update)
		// apache2ctl -t exits 0 only if the resulting configuration parses.
		assertEquals(0, ProcessBuilder("apache2ctl", "-t").start().waitFor())
	}
	
	@Test
	fun httpsAddsSslHostAndRedirectAndDomainDefaults() {
		install(vars, "portal.test", "-https")
		val site = File(enabled, "portal.test.conf").readText()
		for (line in listOf("<VirtualHost _default_:443>", "SSLEngine on", "SSLCertificateFile /etc/ssl/domain_name.crt",
				"SSLCertificateKeyFile /etc/ssl/private.key", "SSLCertificateChainFile /etc/ssl/chain.crt", "<VirtualHost _default_:80>"))
			assertTrue(site.contains(line), line)
		val htaccess = File(html, ".htaccess").readText()
		val redirect = htaccess.indexOf("RewriteRule .* https://%{SERVER_NAME}%{REQUEST_URI} [R=301,L]")
		assertTrue(redirect in 0 until htaccess.indexOf("portal/core/public/"), htaccess)
		// Neither run passes a domain, so the site must be default.ru both with and without
		// -https.
		for (args in listOf(arrayOf("-https"), arrayOf())) {
			install(vars, *args)
			for (folder in listOf(available, enabled))
				assertEquals(listOf("default.ru.conf"), folder.list()!!.toList(), args.joinToString())
		}
	}
	
	@Test
	fun refusalsLeaveEverythingAsItWas() {
		prepare()
		val before = snapshot()
		for ((settings, os, message) in listOf(
				Triple(null, "Linux", "файл vps-install не найден, работа остановлена"),
				Triple("main_path=\"portal\";\n", "Linux", "переменные mainPath или larPath не найдены в файле vps-install"),
				Triple(vars, "Windows 10", "установщик предназначен только для запуска в линукс Ubuntu - err."))) {
			val out = install(settings, "portal.test", os = os)
			assertTrue(out.contains(message), out)
			assertEquals(before, snapshot(), message)
		}
	}
}
