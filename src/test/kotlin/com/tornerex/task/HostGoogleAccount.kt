package com.tornerex.task

import android.app.Application
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import java.util.concurrent.Executor

/**
 * The host's part of Google sign-in: the device's credential provider with one Google account on it.
 * install registers it the way a provider library registers itself on a device without the
 * platform's credential service (a service whose meta-data names the provider class, which
 * androidx.credentials' CredentialManager finds and creates), and it answers the app's Google ID
 * request with a Google ID credential for that account.
 */
class HostGoogleAccount(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val (sub, email, name) = account!!
        val cred = GoogleIdTokenCredential.Builder().setId(email).setDisplayName(name)
            .setIdToken(StandIns.idToken(sub, email, name)).build()
        executor.execute { callback.onResult(GetCredentialResponse(cred)) }
    }

    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = throw UnsupportedOperationException()

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) { executor.execute { callback.onResult(null) } }

    companion object {
        private var account: Triple<String, String, String>? = null

        /** Puts the Google account (sub, e-mail, name) on the device and registers the provider. */
        fun install(app: Application, sub: String, email: String, name: String) {
            account = Triple(sub, email, name)
            // Without the platform's credential service, CredentialManager turns to the provider below.
            Shadow.extract<ShadowContextImpl>(app.baseContext).removeSystemService(Context.CREDENTIAL_SERVICE)
            val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            info.services = (info.services ?: emptyArray<ServiceInfo>()) + ServiceInfo().apply {
                packageName = app.packageName
                applicationInfo = info.applicationInfo
                this.name = HostGoogleAccount::class.java.name
                metaData = Bundle().apply {
                    putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", HostGoogleAccount::class.java.name)
                }
            }
        }
    }
}
