/*
 * Debug screen that shows and edits the base, login and home URLs, shop mode and shop id. onCreate
 * binds each lateinit view field, then prefills the URLs from ApiConfig and the shop settings from
 * AppUtils. The mock switch and the apply button get listener objects that receive this activity,
 * so those listeners can read the public fields once onCreate has run. Reading any lateinit field
 * before onCreate throws.
 */
package com.synera.cards.client

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import com.google.android.material.textfield.TextInputLayout
import com.synera.cards.client.view.AccountAuthenticatorActivity
import com.synera.cards.shwepalin.R
import callbacks.DebugApplyListener
import callbacks.MockSwitchListener
import app.support.ApiConfig
import app.support.AppUtils

class DebugActivity : AccountAuthenticatorActivity() {
    lateinit var uuidInput : EditText
    lateinit var tokenInput : EditText
    lateinit var uidInput : EditText
    lateinit var uuidLayout : TextInputLayout
    lateinit var tokenLayout : TextInputLayout
    lateinit var uidLayout : TextInputLayout
    lateinit var usernameInput : EditText
    lateinit var usernameLayout : TextInputLayout
    lateinit var homeUrlInput: EditText
    lateinit var urlInput: EditText
    lateinit var loginUrlInput: EditText
    lateinit var shopSwitch : Switch
    lateinit var mockSwitch: Switch
    lateinit var shopIdInput: EditText
    lateinit var context: Context
    lateinit var applyButton: Button
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug)
        // The layout ids are generic, so these lines are the only link between a view and its
        // meaning. For example, switch1 is shop mode and switch2 is mock.
        urlInput = findViewById(R.id.baseurl)
        loginUrlInput = findViewById(R.id.baseloginurl)
        shopIdInput = findViewById(R.id.shopid)
        shopSwitch = findViewById(R.id.switch1)
        applyButton = findViewById(R.id.button2)
        mockSwitch = findViewById(R.id.switch2)
        uuidInput = findViewById(R.id.uuid)
        uuidLayout = findViewById(R.id.uuid_view)
        tokenInput = findViewById(R.id.token)
        tokenLayout = findViewById(R.id.token_view)
        uidInput = findViewById(R.id.uid)
        uidLayout = findViewById(R.id.uid_view)
        usernameInput = findViewById(R.id.username)
        homeUrlInput = findViewById(R.id.basehomeurl)
        usernameLayout = findViewById(R.id.username_view)
        // Only shopSwitch is set in code below, and it has no listener, so prefilling fires no
        // callback.
        mockSwitch.setOnCheckedChangeListener(MockSwitchListener(this))
        context = this
        homeUrlInput.setText(ApiConfig.homeUrl)
        urlInput.setText(ApiConfig.baseUrl)
        loginUrlInput.setText(ApiConfig.loginBaseUrl)
        // Prefilled from the stored settings, so opening the screen shows the current mode.
        shopSwitch.setChecked(AppUtils.isShopMode(this))
        shopIdInput.setText(AppUtils.getShopId(this))
        // Everything the apply listener reads is bound above, before any click can happen.
        applyButton.setOnClickListener(DebugApplyListener(this, 1))
    }

    companion object {
        const val DEFAULT_CODE = 0
    }
}
