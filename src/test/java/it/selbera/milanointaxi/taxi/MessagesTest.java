/*
 * Drives the messages board against the stub server under Robolectric. A message posted to the
 * stub must first show as an unread count in the main notification, then appear highlighted in the
 * list, then count as read. Finally a reply typed on the board must pass an empty-text check and a
 * confirmation dialog before the list is fetched again. Each change is awaited with
 * StubServerRule.idleUntil rather than asserted at once, because it lands only after requests
 * complete on the looper.
 */
package it.selbera.milanointaxi.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest
{
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Returns the main notification's content text, or null while none is posted, so idleUntil can
     * poll it before the first result arrives without a NullPointerException.
     */
    private static String state(NotificationManager notifications)
    {
        Notification notification = shadowOf(notifications).getNotification(NotificationMilanoInTaxi.NOTIFICATION_MAIN);
        return notification == null ? null : shadowOf(notification).getContentText().toString();
    }

    private static TextView text(ListView list, int position)
    {
        // Passing null as convertView makes the adapter build a fresh row, so the text and colour
        // read reflect the adapter's current data, not a recycled view.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.activity_messages_list_item_text);
    }

    @Test
    public void unreadMessagesAreNotifiedShownMarkedAndAnsweredFromTheBoard()
    {
        ActivityMain main = AppDriver.startLoggedIn("mario.rossi@example.com", "taxi1234").get();
        NotificationManager notifications = (NotificationManager)main.getSystemService(Context.NOTIFICATION_SERVICE);

        // The operations centre writes; RideNew brings the count into the main notification.
        AppDriver.http("POST", "/stub/message", "{\"Text\":\"Traffico bloccato in Piazza Duomo\",\"Sender\":\"Centrale Operativa\"}");
        // Matches the whole text exactly, so a stale or differently counted state keeps the loop
        // idling.
        StubServerRule.idleUntil(() -> "Libero - 1 messaggio nuovo".equals(state(notifications)));

        // Menu position 4 opens the messages screen; if the menu order changes, the cast fails.
        ActivityMessages messages = (ActivityMessages)AppDriver.openFromMenu(main, 4);
        ListView list = messages.findViewById(R.id.activity_search_list_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Traffico bloccato in Piazza Duomo", text(list, 0).getText().toString());
        // An unread message is drawn in the accent colour; the last assertion checks that it loses
        // this colour once read.
        assertEquals(ContextCompat.getColor(messages, R.color.accent), text(list, 0).getCurrentTextColor());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Centrale Operativa", ((TextView)row.findViewById(R.id.activity_messages_list_item_sender)).getText().toString());

        // Read now: the next RideNew clears the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The count goes only after a poll that follows the opening of the board, so this waits
        // for the bare state text.
        StubServerRule.idleUntil(() -> "Libero".equals(state(notifications)));

        EditText text = messages.findViewById(R.id.activity_messages_add_text);
        // With the field still empty, the click must stop at a field error before any confirmation
        // is shown.
        messages.findViewById(R.id.activity_messages_add_send).performClick();
        assertEquals("Scrivere il testo del messaggio", text.getError().toString());
        text.setText("Ricevuto, evito il centro");
        messages.findViewById(R.id.activity_messages_add_send).performClick();
        // The confirmation fragment is added asynchronously; waiting for its tag and then idling
        // the main looper lets it create its dialog before getDialog is read.
        StubServerRule.idleUntil(() -> messages.getSupportFragmentManager().findFragmentByTag("messagenew_confirm") != null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog)((DialogFragment)messages.getSupportFragmentManager().findFragmentByTag("messagenew_confirm")).getDialog();
        // The question quotes the typed text verbatim, so this also checks that the text about to
        // be sent is the one typed.
        assertEquals("Vuoi inviare il messaggio \"Ricevuto, evito il centro\"?", ((TextView)confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Sent, the board is fetched again: the driver's own message on top, the other one read.
        StubServerRule.idleUntil(() -> list.getAdapter().getCount() == 2);
        // A successful send clears the input field.
        assertEquals(0, text.getText().length());
        assertEquals("Ricevuto, evito il centro", text(list, 0).getText().toString());
        // The driver's own message comes first and is drawn in the primary colour, while the older
        // one is no longer in accent.
        assertEquals(ContextCompat.getColor(messages, R.color.primary), text(list, 0).getCurrentTextColor());
        assertTrue(text(list, 1).getCurrentTextColor() != ContextCompat.getColor(messages, R.color.accent));
    }
}
