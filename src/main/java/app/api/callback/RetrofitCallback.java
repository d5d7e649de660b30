/*
 * Callback contract receiving either a call's response or its failure.
 */
package app.api.callback;

import retrofit2.Call;
import retrofit2.Response;

public interface RetrofitCallback<T>
{
    void onResponse(Call<T> call, Response<T> response);
    void onFailure(Call<T> call, Throwable t);
}
