/*
 * Shows a slide tutorial that asks for location, contacts, account, phone-state and wake-lock
 * permissions and then walks the user through turning off battery optimization. All slides are
 * added in onCreate, and the number of slides depends on the API level and on which permissions
 * are already granted. onSlideChanged opens the system battery settings when the user moves off
 * the second-to-last slide. Done and Skip both turn the show-intro preference off before closing.
 */
package br.com.obroro.nomad;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import br.com.obroro.nomad.preferences.NomadPreferences;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class JIntroActivity extends AppIntro{

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The library receives the whole permission list tied to slide 2; when the two welcome
        // slides below are not added, slide 2 is the first battery step instead.
        askForPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.GET_ACCOUNTS,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WAKE_LOCK
                },
                2);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M ){
            // Only four of the seven requested permissions are checked here; missing coarse
            // location, write contacts or get accounts alone does not add the welcome and
            // permission slides.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
                addSlide(AppIntroFragment.newInstance("Olá", "Bem vindo ao Nomad da Acme.", R.drawable.logo_nomad, getResources().getColor(R.color.primary_color_dark)));
                addSlide(AppIntroFragment.newInstance("Permissões", "Para o perfeito funcionamento do aplicativo, algumas permissões devem ser liberadas.", R.drawable.ic_lock_open_white_48dp, getResources().getColor(R.color.primary_color_dark)));
            }
        }

        // These four slides are always added, so the tutorial has either 4 or 6 slides.
        addSlide(AppIntroFragment.newInstance("Recepção de chamadas", "Para manter o registro no servidor e receber chamadas, a função de otimização de bateria para o Nomad deve ser desligada. Com isso vamos garantir que a comunicação do aplicativo seja mantida mesmo com a tela apagada.", R.drawable.ic_ring_volume_white_48dp, getResources().getColor(R.color.primary_color_dark)));
        addSlide(AppIntroFragment.newInstance("1° passo", "Na tela de configuração de Otimização de bateria, selecione 'Todos os apps' como na figura acima. \nNão precisa abrir a tela de configuração agora, vamos conduzí-lo até ela nos próximos passos.", R.drawable.batterysetup01, getResources().getColor(R.color.primary_color_dark)));
        addSlide(AppIntroFragment.newInstance("2° passo", "Na lista, selecione o Nomad e marque a opção 'Não otimizar'. Para sair da tela de configuração clique na tecla 'voltar' do seu Android.", R.drawable.batterysetup02, getResources().getColor(R.color.primary_color_dark)));
        addSlide(AppIntroFragment.newInstance("Obrigado", "Você pode acessar esse tutorial a qualquer momento pelo menu 'Permissões' do aplicativo.", R.drawable.logo_nomad, getResources().getColor(R.color.primary_color_dark)));
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // As Done does, so that the home screen does not open the intro again.
        NomadPreferences.getInstance().setBooleanPreference(NomadPreferences.APP_SHOW_INTRO,false);
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        // The tutorial is closed only after pref_app_show_intro is set to false.
        NomadPreferences.getInstance().setBooleanPreference(NomadPreferences.APP_SHOW_INTRO,false);
        finish();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);

        // Leaving the second-to-last slide opens the battery optimization settings.
        for(int index=0;index<getSlides().size();index++){
            // oldFragment is null when no slide was shown before, so nothing matches then. Example
            // with 6 slides: leaving index 4 ("2° passo") gives 4 == 6-2; with 4 slides, index 2
            // is the same slide. This fires whether the user moves forward or back.
            if(oldFragment!=null && oldFragment.equals(getSlides().get(index))){
                if(index == getSlides().size()-2){
                    // ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS exists only from API 23, so
                    // older devices skip opening it.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        startActivity(intent);
                    }
                }
            }
        }
    }
}
