package com.landaren.example

import com.landaren.combo.config.ConfigCenter
import com.landaren.stub.server.AccountRoutes
import com.landaren.stub.server.AgeGateRoutes
import com.landaren.stub.server.BindRoutes
import com.landaren.stub.server.LinkRoutes
import com.landaren.stub.server.PassportRoutes
import com.landaren.stub.server.PayRoutes
import com.landaren.stub.server.StandInServer
import com.landaren.stub.server.UaRoutes
import com.landaren.stub.server.UploadRoutes
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Runs the example game under Robolectric against the stand-in servers: the settings point
 * every URL at the local server, and the game calls the functions named in the system property
 * `host.args` (space separated, "name" or "name=params"), printing each result it gets back.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    @Test
    fun run() {
        val server = StandInServer.start()
        listOf(AccountRoutes::install, UaRoutes::install, BindRoutes::install, AgeGateRoutes::install,
            PayRoutes::install, UploadRoutes::install, PassportRoutes::install, LinkRoutes::install).forEach { it() }
        // The stand-in passport server decrypts passwords with the test key pair's private half.
        PassportRoutes.loadKey(File("src/test/resources/account/passport_rsa_private_pkcs8.pem").readText())
        // The account server reads legacy passwords with the private half of the settings' account_rsa_public_key.
        AccountRoutes.loadKey(File("src/test/resources/account/account_rsa_private_pkcs8.pem").readText())
        ConfigCenter.load(File("example/combo_settings.json").readText().replace("{server}", server))
        val calls = (System.getProperty("host.args") ?: "").split(' ').filter { it.isNotBlank() }
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        game.play(calls)
        // Answers come on the main looper; give the servers and the screens time to answer.
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        println("${game.results.size} result(s) for ${calls.size} call(s)")
        StandInServer.shutdown()
    }
}
