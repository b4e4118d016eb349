/*
 * Reads the signed-in user from UserPrefs and closes at once when none is stored. Otherwise it
 * lists that user's sub-users in a RecyclerView and fetches the admin's sessions into a spinner.
 * Choosing a session writes its id, name and active flag back to UserPrefs and hands them to the
 * adapter. CloseNumberStore reads the stored session id from those keys. Sub-users reload on every
 * resume, so returning from adding, editing or deleting shows fresh rows and totals.
 */
package com.synerel.two_d_online

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

/**
 * Start screen: the signed-in agent's sub-users (from UserPrefs, which a sign-in writes) with
 * their totals, and the session that bets go to.
 */
class MainActivity : AppCompatActivity() {

    /**
     * The adapter holds this same list, so it is cleared and refilled in place and then notified,
     * never replaced.
     */
    private val subUsers = mutableListOf<SubUser>()
    /**
     * Kept in spinner order, so a spinner position indexes it directly.
     */
    private val sessions = mutableListOf<JSONObject>()
    private lateinit var adapter: SubUserAdapter
    private lateinit var spSession: Spinner
    private var userId = 0
    /**
     * Stays 0 until the first sub-user reply arrives, so the add button passes 0 if it is pressed
     * before then.
     */
    private var agentBrake = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        userId = prefs.getInt("USER_ID", 0)
        // 0 is the default when no sign-in has stored an id.
        if (userId == 0) {
            Toast.makeText(this, "အကောင့်ဝင်ပါ", Toast.LENGTH_SHORT).show()
            finish()
            // Returning here leaves adapter and spSession uninitialized, so onResume checks userId
            // before loading.
            return
        }

        adapter = SubUserAdapter(subUsers, onEdit = { openEdit(it) }, onDelete = { confirmDelete(it) })
        val rvSubUsers = findViewById<RecyclerView>(R.id.rvSubUsers)
        rvSubUsers.layoutManager = LinearLayoutManager(this)
        rvSubUsers.adapter = adapter

        findViewById<Button>(R.id.btnAddSubUser).setOnClickListener {
            startActivity(
                Intent(this, AddSubUserActivity::class.java)
                    .putExtra("parent_user_id", userId)
                    .putExtra("agent_brake", agentBrake)
            )
        }

        spSession = findViewById(R.id.spSession)
        spSession.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectSession(sessions[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // ADMIN_ID falls back to 0 when absent.
        Backend.call("get_sessions.php?admin_id=${prefs.getInt("ADMIN_ID", 0)}", onError = ::showError) { json ->
            val data = json.getJSONArray("data")
            sessions.clear()
            for (i in 0 until data.length()) sessions.add(data.getJSONObject(i))
            spSession.adapter = ArrayAdapter(
                this, android.R.layout.simple_spinner_dropdown_item, sessions.map { it.getString("name") }
            )
            // Stores the first session right away. Setting the adapter may also make the spinner
            // report position 0 as selected, which stores the same session again.
            if (sessions.isNotEmpty()) selectSession(sessions[0])
        }
    }

    override fun onResume() {
        super.onResume()
        // Skips the load after the early finish in onCreate, because the adapter was never set in
        // that case.
        if (userId != 0) loadSubUsers()
    }

    private fun selectSession(session: JSONObject) {
        val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        // A session without is_active counts as active.
        val isActive = session.optInt("is_active", 1) == 1
        prefs.edit()
            .putInt("SELECTED_SESSION_ID", session.getInt("id"))
            .putString("SELECTED_SESSION_NAME", session.getString("name"))
            .putBoolean("SELECTED_SESSION_IS_ACTIVE", isActive)
            .apply()
        // USER_ACCOUNT_IS_ACTIVE defaults to true when no sign-in has written it.
        adapter.updateSession(
            session.getInt("id"), session.getString("name"), isActive,
            prefs.getBoolean("USER_ACCOUNT_IS_ACTIVE", true)
        )
    }

    private fun loadSubUsers() {
        Backend.call("get_sub_users.php?parent_user_id=$userId", onError = ::showError) { json ->
            agentBrake = json.optInt("agent_brake", 0)
            val data = json.getJSONArray("data")
            subUsers.clear()
            for (i in 0 until data.length()) {
                val o = data.getJSONObject(i)
                // Missing optional fields become 0, "" or 0.0. The exceptions are compensation,
                // which defaults to 500, and is_active, which counts as active.
                subUsers.add(
                    SubUser(
                        id = o.getInt("id"),
                        parentUserId = o.getInt("parent_user_id"),
                        displayId = o.getInt("display_id"),
                        username = o.getString("username"),
                        commissionRate = o.optInt("commission_rate"),
                        compensation = o.optInt("compensation", 500),
                        tutRatio = o.optInt("tut_ratio"),
                        password = o.optString("password"),
                        numberBrake = o.optInt("number_brake"),
                        isActive = o.optInt("is_active", 1) == 1,
                        totalSales = o.optDouble("total_sales", 0.0),
                        commissionAmount = o.optDouble("commission_amount", 0.0),
                        netAmount = o.optDouble("net_amount", 0.0)
                    )
                )
            }
            // Refreshes the whole list, since every row was rebuilt.
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * The id extra is what separates this from the add button, which sends no id. agentBrake from
     * the last reply goes along with it.
     */
    private fun openEdit(subUser: SubUser) {
        startActivity(
            Intent(this, AddSubUserActivity::class.java)
                .putExtra("id", subUser.id)
                .putExtra("display_id", subUser.displayId)
                .putExtra("username", subUser.username)
                .putExtra("commission_rate", subUser.commissionRate)
                .putExtra("compensation", subUser.compensation)
                .putExtra("tut_ratio", subUser.tutRatio)
                .putExtra("password", subUser.password)
                .putExtra("number_brake", subUser.numberBrake)
                .putExtra("is_active", if (subUser.isActive) 1 else 0)
                .putExtra("parent_user_id", subUser.parentUserId)
                .putExtra("agent_brake", agentBrake)
        )
    }

    private fun confirmDelete(subUser: SubUser) {
        AlertDialog.Builder(this)
            .setTitle("ဖျက်ရန် အတည်ပြုပါ")
            .setMessage("'${subUser.username}' ကို ဖျက်မည်လား?")
            .setPositiveButton("ဖျက်မည်") { _, _ ->
                Backend.call("delete_sub_user.php", "id=${subUser.id}", ::showError) { loadSubUsers() }
            }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    private fun showError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
