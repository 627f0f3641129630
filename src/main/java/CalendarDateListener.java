/*
 * Reruns the owning CalendarSearchUI's search each time the calendar's date changes.
 */
import org.vafada.swtcalendar.SWTCalendarEvent;
import org.vafada.swtcalendar.SWTCalendarListener;

class CalendarDateListener implements SWTCalendarListener {
    final CalendarSearchUI owner;

    CalendarDateListener(CalendarSearchUI owner) {
        this.owner = owner;
    }

    @Override
    public void dateChanged(SWTCalendarEvent swtCalendarEvent)  {
        try {
            owner.doSearch();
        } catch (Throwable t) {
            // dateChanged cannot declare IOException, so any failure is rethrown unchecked.
            throw new RuntimeException(t);
        }
    }
}
