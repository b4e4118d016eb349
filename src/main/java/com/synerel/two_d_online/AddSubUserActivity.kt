/*
 * Lets a parent user create a new sub-user or edit an existing one through a form backed by a PHP
 * backend over HTTP. onCreate reads the parent id and an optional brake cap from the Intent. If an
 * "id" extra is present it prefills the form from Intent extras (edit mode); otherwise it asks the
 * backend for the next sub-user id to display (add mode). Tapping save checks a flag in the
 * UserPrefs preferences, validates the fields in saveSubUser and posts them on a background
 * thread. The reply returns to the main thread, where handleResponse closes the screen on success
 * or shows the server's message.
 */
package com.synerel.two_d_online

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

class AddSubUserActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageView
    private lateinit var toolbarTitle: TextView
    private lateinit var tvNextId: TextView

    private lateinit var etUsername: TextInputEditText
    private lateinit var etCommission: TextInputEditText
    private lateinit var etCompensation: TextInputEditText
    private lateinit var etTutRatio: TextInputEditText
    private lateinit var etPassword: TextInputEditText
    private lateinit var etBrake: TextInputEditText
    
    private lateinit var switchAccountStatus: Switch
    private lateinit var btnSave: FloatingActionButton

    /**
     * Zero means no parent id arrived in the Intent; onCreate closes the screen in that case
     * before any network call is made.
     */
    private var parentUserId: Int = 0 
    /**
     * Zero means no cap: saveSubUser only compares the brake value against this when it is above
     * zero.
     */
    private var agentBrakeLimit: Int = 0 
    private val BASE_URL = "https://backend.example/backend/"

    // ✅ Edit Mode ဖြစ်စေရန် Variables
    private var isEditMode = false
    /**
     * Only meaningful when isEditMode is true; it is then sent as the id parameter instead of
     * parent_user_id.
     */
    private var editId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_sub_user)

        etUsername = findViewById(R.id.etUsername)
        etCommission = findViewById(R.id.etCommission)
        etCompensation = findViewById(R.id.etCompensation)
        etTutRatio = findViewById(R.id.etTutRatio)
        etPassword = findViewById(R.id.etPassword)
        etBrake = findViewById(R.id.etBrake) 
        
        switchAccountStatus = findViewById(R.id.switchAccountStatus)
        btnSave = findViewById(R.id.btnSave)
        btnBack = findViewById(R.id.btnBack)
        tvNextId = findViewById(R.id.tvNextId)

        parentUserId = intent.getIntExtra("parent_user_id", 0)
        agentBrakeLimit = intent.getIntExtra("agent_brake", 0)

        // Must run before the mode branch so neither fetchNextId nor a later save ever sends
        // parent_user_id=0.
        if (parentUserId == 0) {
            Toast.makeText(this, "Parent user ID not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // ✅ ဘယ် Mode (Add သို့မဟုတ် Edit) လဲဆိုတာ စစ်ဆေးမည့် Logic
        if (intent.hasExtra("id")) {
            // --- EDIT MODE ---
            isEditMode = true
            // Falls back to -1 if the extra exists but is not an Int.
            editId = intent.getIntExtra("id", -1)
            // Edit Mode တွင် Display ID ဟူသောအဓိပ္ပာယ်ဖြင့် tvNextId တွင် မူရင်း ID ကိုသာ ပြပါမည်
            tvNextId.text = intent.getIntExtra("display_id", editId).toString()

            // စာသားများ Auto တင်ခြင်း
            etUsername.setText(intent.getStringExtra("username") ?: "")
            etCommission.setText(intent.getIntExtra("commission_rate", 0).toString())
            // 500 matches the fallback saveSubUser uses for an empty or non-numeric compensation
            // field.
            etCompensation.setText(intent.getIntExtra("compensation", 500).toString())
            etTutRatio.setText(intent.getIntExtra("tut_ratio", 0).toString())
            etPassword.setText(intent.getStringExtra("password") ?: "")

            // Brake Limit တင်ခြင်း
            val numberBrake = intent.getIntExtra("number_brake", 0)
            // A brake of zero leaves the field empty; on save, empty text parses back to 0, so the
            // value round-trips unchanged.
            if (numberBrake > 0) {
                etBrake.setText(numberBrake.toString())
            }

            // ✅ Account Status Switch တင်ခြင်း (Backend is_active: 1 ဆိုလျှင် ဖွင့်မည်၊ 0 ဆိုလျှင် ပိတ်မည်)
            val isActive = intent.getIntExtra("is_active", 1)
            // Only exactly 1 turns the switch on; 0 or any other number leaves it off, and saving
            // then sends is_active=0.
            switchAccountStatus.isChecked = (isActive == 1)

        } else {
            // --- ADD MODE ---
            fetchNextId()
        }

        btnBack.setOnClickListener { finish() }
        
        // ✅ သိမ်းဆည်းရန် ခလုတ်တွင် User Account ဖွင့်ထားခြင်း ရှိမရှိ စစ်ဆေးခြင်း
        btnSave.setOnClickListener {
            val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
            // A missing key counts as active, so saving is allowed until something stores false
            // under this key.
            val userAccountIsActive = prefs.getBoolean("USER_ACCOUNT_IS_ACTIVE", true)

            if (userAccountIsActive) {
                // အကောင့်ဖွင့်ထားရင် အသစ်/ပြင် လုပ်ခွင့်ပြုမည်
                saveSubUser()
            } else {
                Toast.makeText(this, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Shows the next sub-user id in add mode; any failure (non-200 reply, status other than
     * success, bad JSON or a thrown exception) shows "1" instead.
     */
    private fun fetchNextId() {
        val executor = Executors.newSingleThreadExecutor()
        // Views may only be touched on the main thread, so every result is posted through this
        // handler.
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val path = "get_next_sub_user_id.php?parent_user_id=$parentUserId"
                val url = URL(BASE_URL + path)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        try {
                            val json = JSONObject(responseText)
                            if (json.getString("status") == "success") {
                                val nextId = json.getInt("next_id")
                                tvNextId.text = nextId.toString()
                            } else {
                                tvNextId.text = "1"
                            }
                        } catch (e: Exception) {
                            tvNextId.text = "1"
                        }
                    }
                } else {
                    handler.post { tvNextId.text = "1" }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { tvNextId.text = "1" }
            }
        }
        // shutdown only stops new submissions; the task already queued still runs to completion.
        executor.shutdown()
    }

    /**
     * Validates the form on the main thread, then sends it on a worker thread; an invalid field
     * shows a toast and returns before any request is made.
     */
    private fun saveSubUser() {
        val username = etUsername.text.toString().trim()
        val commissionStr = etCommission.text.toString().trim()
        val compensationStr = etCompensation.text.toString().trim()
        val tutRatioStr = etTutRatio.text.toString().trim()
        val password = etPassword.text.toString().trim()
        val brakeStr = etBrake.text.toString().trim()
        
        // Switch မှ တန်ဖိုးစစ်ဆေးခြင်း (Checked ဆိုလျှင် 1, Checked မဟုတ်ပါက 0 ပေးခြင်း)
        val isActive = if (switchAccountStatus.isChecked) 1 else 0

        if (username.isEmpty()) {
            Toast.makeText(this, "အမည်ထည့်ပေးပါ", Toast.LENGTH_SHORT).show()
            return
        }
        if (commissionStr.isEmpty()) {
            Toast.makeText(this, "ကော်မရှင် % ထည့်ပေးပါ", Toast.LENGTH_SHORT).show()
            return
        }

        // Non-numeric text becomes 0 and so passes the 0–100 check; "150" is rejected, "100" is
        // accepted.
        val commission = commissionStr.toIntOrNull() ?: 0
        if (commission < 0 || commission > 100) {
            Toast.makeText(this, "ကော်မရှင် 0-100 အတွင်း ဖြစ်ရမည်", Toast.LENGTH_SHORT).show()
            return
        }

        // Empty or non-numeric optional fields fall back quietly: compensation to 500, tut ratio
        // and brake to 0.
        val compensation = compensationStr.toIntOrNull() ?: 500
        val tutRatio = tutRatioStr.toIntOrNull() ?: 0
        val numberBrake = brakeStr.toIntOrNull() ?: 0 

        // With a cap of 1000, a brake of 1500 is rejected and 1000 is accepted; with a cap of 0,
        // any brake passes.
        if (agentBrakeLimit > 0 && numberBrake > agentBrakeLimit) {
            Toast.makeText(this, "ဘရိတ်သတ်မှတ်ချက်ကျော်နေပါပြီ ($agentBrakeLimit ထိသာ သတ်မှတ်နိုင်ပါသည်)", Toast.LENGTH_LONG).show()
            return
        }

        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        
        executor.execute {
            try {
                // Edit Mode ဆိုလျှင် update_sub_user.php ကို ခေါ်မည်၊ မဟုတ်ပါက add_sub_user.php ကို ခေါ်မည်
                val endpoint = if (isEditMode) "update_sub_user.php" else "add_sub_user.php"
                val url = URL(BASE_URL + endpoint)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Only the two free-text fields are encoded; the other values are Ints whose text
                // needs no escaping in a form body.
                val encodedUsername = URLEncoder.encode(username, "UTF-8")
                val encodedPass = URLEncoder.encode(password, "UTF-8")
                
                // ✅ Parameter စာရင်းတွင် is_active ကိုပါ ပေါင်းထည့်ခြင်း
                var postData = "username=$encodedUsername" +
                        "&commission_rate=$commission" +
                        "&compensation=$compensation" +
                        "&tut_ratio=$tutRatio" +
                        "&password=$encodedPass" +
                        "&number_brake=$numberBrake" +  
                        "&is_active=$isActive"

                // An update identifies the row by its own id, while a new sub-user is linked to
                // its parent.
                if (isEditMode) {
                    postData += "&id=$editId"
                } else {
                    postData += "&parent_user_id=$parentUserId"
                }

                // The body must be written and flushed before responseCode is read, since reading
                // it sends the request.
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                // Any non-200 status skips JSON parsing and only reports the code.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post { handleResponse(responseText) }
                } else {
                    // This lambda reads conn.responseCode again on the main thread, after the
                    // worker has already read it once.
                    handler.post { Toast.makeText(this, "Server Error: ${conn.responseCode}", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error: " + e.message, Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Runs on the main thread with the raw body of a 200 reply; only a "status" of "success"
     * finishes the activity.
     */
    private fun handleResponse(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                Toast.makeText(this, "သိမ်းဆည်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                // Uses the server's "message" when present, otherwise a generic "Error", and keeps
                // the form open so the user can retry.
                val msg = if (json.has("message")) json.getString("message") else "Error"
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }
}
