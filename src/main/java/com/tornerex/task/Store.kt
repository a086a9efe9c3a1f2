/*
 * Persists the task list and the focus timer's state in one private SharedPreferences file. Tasks
 * round-trip as a JSON array of objects, each one the Tasks map plus an "id" key, and are read
 * back through Tasks.fromMap. Timer values are stored as single keys with defaults.
 */
package com.tornerex.task

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject

/** Persistência leve em SharedPreferences; as tarefas vão como um array JSON. */
class Store(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("tornerex_task", Context.MODE_PRIVATE)

    fun tasks(): List<Task> {
        val arr = JSONArray(prefs.getString("tasks", "[]"))
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.getJSONObject(i)
            // JSONObject.NULL becomes null and a JSONArray becomes a List, one level deep. Objects
            // whose map Tasks.fromMap rejects are dropped by mapNotNull.
            val m = o.keys().asSequence().associateWith { o.get(it).let { v ->
                if (v == JSONObject.NULL) null else if (v is JSONArray) (0 until v.length()).map { j -> v.get(j) } else v
            } }
            // getLong throws if a stored object has no numeric "id".
            Tasks.fromMap(o.getLong("id"), m)
        }
    }

    fun saveTasks(list: List<Task>) = prefs.edit {
        putString("tasks", JSONArray(list.map { JSONObject(Tasks.toMap(it)).put("id", it.id) }).toString())
    }

    var presetMin: Int  // minutos do preset (padrão 25)
        get() = prefs.getInt("preset", 25)
        set(v) = prefs.edit { putInt("preset", v) }
    var endAt: Long     // epoch ms do fim do timer (padrão 0)
        get() = prefs.getLong("endAt", 0)
        set(v) = prefs.edit { putLong("endAt", v) }
    var remainingMs: Long  // ms restantes (padrão -1)
        get() = prefs.getLong("remaining", -1)
        set(v) = prefs.edit { putLong("remaining", v) }
    var focusTask: Long  // tarefa selecionada para o timer; 0 = nenhuma
        get() = prefs.getLong("focusTask", 0L)
        set(v) = prefs.edit { putLong("focusTask", v) }

    /**
     * Removes every key in this file, including the tasks and all timer state.
     */
    fun clear() = prefs.edit { clear() }
}
