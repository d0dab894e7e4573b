/*
 * Shows the activity's log lines in a scrolling text view, rebuilding the whole text from the
 * observed list on each accepted update. Updates within 200 ms of the last redraw are skipped, not
 * queued.
 */
package ru.ixverix.gnssme.ui.logs

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

import java.util.concurrent.atomic.AtomicLong

import kotlin.math.abs

import ru.ixverix.gnssme.databinding.FragmentLogsBinding

class LogsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Scoped to the activity, so every fragment of that activity gets the same log instance.
        val logsViewModel: LogsViewModel by activityViewModels()
        val binding = FragmentLogsBinding.inflate(inflater, container, false)
        val scrollView = binding.root

        binding.textLog.movementMethod = ScrollingMovementMethod()

        val lastUiUpdate = AtomicLong()

        // Redraw the log at most once every 200 ms and keep it scrolled to the end
        logsViewModel.log.observe(viewLifecycleOwner) {
            val now = System.currentTimeMillis()
            // The stamp starts at 0, so the first emission always redraws; abs also lets a clock
            // set backwards trigger a redraw.
            if (abs(now - lastUiUpdate.get()) > 200) {
                val logText = java.lang.StringBuilder()
                for (logLine in it) {
                    logText.append(logLine)
                    // Lines that already end with a separator are not given a second one.
                    if (!logLine.endsWith(System.lineSeparator())) {
                        logText.append(System.lineSeparator())
                    }
                }
                binding.textLog.text = logText.toString()
                // Posted so the scroll runs after the new text has been laid out.
                binding.scroll.post { binding.scroll.fullScroll(ScrollView.FOCUS_DOWN) }

                lastUiUpdate.set(now)
            }
        }

        return scrollView
    }
}
