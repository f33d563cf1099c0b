package result;

/**
 * What a background task hands to its onPostExecute: its result, or the error that stopped it.
 */
public class TaskResult {
    /**
     * Both fields start null and nothing stops both being set; callers decide which one to check.
     */
    private Object result;
    private Exception error;

    public TaskResult() {
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }
}
